/*
 * Downloads an APK in two HTTP steps, then hands it to the system installer, showing progress
 * either in a status-bar notification or in a ProgressDialog. readDownload stores the proxy
 * settings and file name on the shared instance, builds a Handler on the calling thread and starts
 * a worker thread running DownFile. DownFile fetches a JSON document whose appUrl field names the
 * APK and streams that APK to external storage. It posts messages 0 (start), 1 (per chunk), 2
 * (done) or 3 (any failure) back to the Handler, which updates the UI and, on 2, calls installApk.
 */
package com.lorsanex.insertapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateReadUtil {
	/**
	 * There is one shared instance from getinstance, so byte counters, isRun and the notification
	 * objects carry over between calls.
	 */
	private static UpdateReadUtil util;
	/**
	 * Set from the APK response's Content-Length; the worker thread writes it, and the Handler
	 * reads it on the UI thread.
	 */
	private long FileLength;
	private long DownedFileLength = 0;
	private ProgressDialog pBar;
	private String appUrl;
	private static final String UPDATE_NAME = "XinhuaCloudNews.apk";
	private String updateName;

	/**
	 * Checks run in order. The count limit wins over everything, and a dropped connection is
	 * retried even for a request with a body. An SSL handshake failure never is. Any other
	 * IOException is retried only when the request carries no entity, which holds for the HttpGet
	 * calls in DownFile.
	 */
	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
		// 自定义的恢复策略
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			// 设置恢复策略，在发生异常时候自动重试，最多执行5次
			if (executionCount >= 5) {
				// 如果超过最大重试次数,那么就不要继续了
				return false;
			}
			if (exception instanceof NoHttpResponseException) {
				// 如果服务器丢掉了连接，那么就重试
				return true;
			}
			if (exception instanceof SSLHandshakeException) {
				// 不要重试SSL握手异常
				return false;
			}
			HttpRequest request = (HttpRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
			if (idempotent) {
				// 如果请求被认为是幂等的，那么就重试
				return true;
			}
			return false;
		}
	};

	/**
	 * Creates the instance lazily on the first call; later calls return the same object together
	 * with its state.
	 */
	public static UpdateReadUtil getinstance() {
		if (util == null) {
			util = new UpdateReadUtil();
		}
		return util;
	}

	private Notification notification;
	private RemoteViews notification_view;
	private Intent notification_intent;
	private PendingIntent pendingIntent;
	private NotificationManager notification_manager;
	/**
	 * The id is fixed, so each notify replaces the same notification and cancel removes it.
	 */
	private int notificationId = 5874;

	/**
	 * These are static yet assigned through this in readDownload; the static createHttpClient
	 * reads them, so they must be set before DownFile runs.
	 */
	private static boolean isProxyOpen;
	private static String host;
	private static int port;
	/********
	 * socket参数
	 *****/
	private static final int MAX_ROUTE_CONNECTIONS = 400;
	private static final int MAX_TOTAL_CONNECTIONS = 800;
	private static final int WAIT_TIMEOUT = 10000;// 从连接池获取连接的超时时间10秒钟
	/**
	 * In seconds; createHttpParams multiplies it by 1000 for the connect and socket timeouts.
	 */
	private static final int TIMEOUT = 60;
	private DefaultHttpClient mHttpClient;

	public void readDownload(final Context context, final String url,
			boolean used_proxy, String host, int port,int t, String name) {
		// While a download is under way, a second call only shows the toast and returns without
		// changing any state.
		if (isRun) {
			Toast.makeText(context.getApplicationContext(), "正在下载中，请稍候",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context.getApplicationContext(), "正在下载中，请稍候",
					Toast.LENGTH_LONG).show();
			// Set at once, so a second call before the first response arrives waits its turn.
			isRun = true;
			isProxyOpen = used_proxy;
			this.host = host;
			this.port = port;
			updateName = name;
			DownedFileLength = 0;
			// The notification, its manager and the PendingIntent are built once and reused;
			// tapping the notification opens an activity of the first caller's class.
			if (notification == null) {
				notification_manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notification = new Notification();
				notification_intent = new Intent(context, context.getClass());
				pendingIntent = PendingIntent.getActivity(context, 0,
						notification_intent, 0);
				notification.icon = android.R.drawable.stat_sys_download;
				notification.contentIntent = pendingIntent;
			}
			// The layout depends on which file is being fetched. Both layouts must define
			// pbDownload and tvProcess, which getRealId resolves by name.
			if(UPDATE_NAME.equals(name)){
				notification_view = new RemoteViews(context.getPackageName(),
						getRealId(context,"layout", "cloudnews_update"));
			}
			else{
				notification_view = new RemoteViews(context.getPackageName(),
						getRealId(context,"layout", "filetransfer_update"));
			}
			notification_view.setProgressBar(
					getRealId(context,"id", "pbDownload"), 100, 0, false);
			notification_view.setTextViewText(
					getRealId(context,"id", "tvProcess"),
					"已下载" + 0 + "%");
			notification.contentView = notification_view;
			notification_manager.notify(notificationId, notification);
			// Created on the calling thread, so it binds to that thread's Looper. readDownload
			// must therefore run on a thread with a Looper, normally the main thread, and all
			// message handling happens there.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!Thread.currentThread().isInterrupted()) {
						switch (msg.what) {
						case 0:// 开始
							isRun = true;
							percent = 0;
							nowPercent = 0;
							time = System.currentTimeMillis();
							nowTime = System.currentTimeMillis();
							break;
						case 1:// 下载中
							// 百分比增加且距上次更新超过1秒时更新通知
							nowTime = System.currentTimeMillis();
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(nowTime - time);
							// Example: 512000 of 1024000 bytes gives 50. The notification changes
							// only if that exceeds the last shown percent and the elapsed time's
							// seconds field is nonzero, which limits redraws to roughly once per
							// second rather than once per 1024-byte chunk.
							nowPercent = (int) (DownedFileLength * 100 / FileLength);
							if (nowPercent > percent && c.get(Calendar.SECOND) > 0) {
								time = nowTime;
								percent = nowPercent;
								notification_view.setTextViewText(
										getRealId(context,"id", "tvProcess"),
										"已下载" + percent + "%");
								notification_view
										.setProgressBar(
												getRealId(context,"id",
														"pbDownload"), 100, percent, false);
								notification.contentView = notification_view;
								notification_manager.notify(notificationId,
										notification);
							}
							break;
						case 2:// 完成
							// Clearing isRun here and in case 3 is what lets the next readDownload
							// call start a new download.
							isRun = false;
							notification_manager.cancel(notificationId);
							percent = 0;
							nowPercent = 0;
							time = 0;
							nowTime = 0;
							// updateName must still hold the name DownFile wrote, because
							// installApk rebuilds the path from it.
							installApk(context);
							break;
						case 3:// 错误
							isRun = false;
							Toast.makeText(context.getApplicationContext(),
									"下载出错,请重试", Toast.LENGTH_LONG).show();
							notification_manager.cancel(notificationId);
							percent = 0;
							nowPercent = 0;
							time = 0;
							nowTime = 0;
							break;
						}
					}
				}
			};
			Thread thread = new Thread() {
				public void run() {
					try {
						// DownFile catches its own exceptions and reports them as message 3.
						DownFile(handler, url);
					} catch (Exception e) {

					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Progress state used by the notification handler: percent is the last value shown and time is
	 * the moment it was shown.
	 */
	int percent = 0;
	int nowPercent = 0;
	boolean isRun = false;
	long time, nowTime;

	/**
	 * 下载APK，并以进度对话框显示下载进度
	 */
	public void readDownload(final Context context, final String url,
			boolean used_proxy, String host, int port) {

		// Unlike the other overload, this one has no isRun guard and always saves under the
		// default name, showing progress in a cancelable dialog.
		isProxyOpen = used_proxy;
		this.host = host;
		this.port = port;
		updateName = UPDATE_NAME;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						// The dialog's max and progress are ints, so the long byte counts are cast
						// before use.
						pBar.setMax((int) FileLength);
						break;
					case 1:
						pBar.setProgress((int) DownedFileLength);
						break;
					case 2:

						pBar.cancel();
						installApk(context);
						break;
					case 3:

						Toast.makeText(context.getApplicationContext(),
								"下载出错,请重试", Toast.LENGTH_LONG).show();
						pBar.cancel();
						break;
					}
				}
			}
		};
		DownedFileLength = 0;
		pBar = new ProgressDialog(context);
		pBar.setTitle("正在下载");
		pBar.setMessage("请稍候...");
		pBar.setProgress(0);
		pBar.setIndeterminate(false);
		pBar.setCancelable(true);
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog must exist before the thread starts, since the Handler dereferences pBar on
		// the first message.
		pBar.show();
		Thread thread = new Thread() {
			public void run() {
				try {
					DownFile(handler, url);
				} catch (Exception e) {

				}
			}
		};
		thread.start();
	}

	private void DownFile(Handler handler, String url) {
		// Runs on the worker thread. The first, JSON response sets appUrl, and the second request
		// must return 200 or it throws into the catch. Every failure, including a JSON parse
		// error, ends as message 3.
		try {
			// Built here, after readDownload has set the proxy fields it reads.
			mHttpClient = createHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = mHttpClient
					.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// 解析出apk的下载地址
					appUrl = getString(EntityUtils.toString(entity, "UTF-8"),
							"appUrl");
				}
			}
			// Redirects are disabled in createHttpClient, so a 3xx answer here fails the status
			// check and ends in message 3.
			httpGet = new HttpGet(appUrl);
			httpGet.addHeader("Accept-Encoding", "gzip");
			response = mHttpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception();
			}
			HttpEntity entity = response.getEntity();
			// getContentLength returns -1 when the server sends no length.
			FileLength = (int) entity.getContentLength();
			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				// Written to the external storage root under updateName, overwriting any earlier
				// file of that name.
				File file = new File(
						Environment.getExternalStorageDirectory(), updateName);
				fileOutputStream = new FileOutputStream(
						file);
				// Each read of up to 1024 bytes adds to DownedFileLength and posts one message 1,
				// so a 1 MB file posts about a thousand progress messages.
				byte[] buf = new byte[1024];
				int ch = -1;
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					DownedFileLength += ch;
					message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		} catch (Exception e) {
			Message message = new Message();
			message.what = 3;
			handler.sendMessage(message);
			e.printStackTrace();
		}

	}

	private void installApk(Context context) {
		// Opens the saved file with the package-archive MIME type, which the system hands to its
		// installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						updateName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**** 下面为http上下文 ******/
	/*** 配置socket ***/
	private static final DefaultHttpClient createHttpClient() {
		// Only the http scheme on port 80 is registered, so both the JSON URL and appUrl must be
		// plain http.
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));
		HttpParams httpParams = createHttpParams();
		// 设置最大总连接数
		ConnManagerParams.setMaxTotalConnections(httpParams,
				MAX_TOTAL_CONNECTIONS);
		// 设置获取连接的超时时间
		ConnManagerParams.setTimeout(httpParams, WAIT_TIMEOUT);
		// 设置每个路由的最大连接
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
				MAX_ROUTE_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
		// The proxy applies only when the caller enabled it; host and port come from the static
		// fields that readDownload set.
		if (isProxyOpen) {
			HttpHost proxy = new HttpHost(host, port);
			httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		// 禁止自动重定向
		HttpClientParams.setRedirecting(httpParams, false);
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);
		DefaultHttpClient httpclient = new DefaultHttpClient(ccm, httpParams);
		httpclient.setHttpRequestRetryHandler(requestRetryHandler);
		// Expect: 100-continue is turned off, so requests are sent without waiting for an interim
		// reply.
		HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
		return httpclient;
	}

	private static final HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();
		// 设置不使用过期的连接检查
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		// TIMEOUT 60 gives 60000 ms both for connecting and for waiting on data.
		HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		return params;
	}

	public static int getRealId(Context context, String type, String name) {// 通过反射在应用的R类中查找资源id
		int realId;
		try {
			// Builds the nested class name, such as the package name followed by .R$layout, so
			// lookups work only when the generated R class lives under the app's package name.
			Class cls = Class.forName(context.getPackageName() + ".R$"
					+ type);
			Field field = cls.getField(name);
			// The argument to get is ignored for a static field; the int value is turned into a
			// string and parsed back.
			realId = Integer.parseInt(field.get(field.getName()).toString());
		} catch (Exception e) {// 捕获全部错误

			Log.e("getIdByReflection error", e.getMessage());
			// Any failure, such as a missing class or field, yields 0.
			realId = 0;
		}

		return realId;
	}

	private String getString(String json, String key)
			throws JSONException {
		// Throws JSONException on text that is not a JSON object; DownFile turns that into message
		// 3.
		JSONObject jsonObject = new JSONObject(json);
		String value = "";
		if (jsonObject.has(key)
				&& !jsonObject.isNull(key)) {
			// Returns an empty string when the key is absent or JSON null, so a response without
			// appUrl yields "" rather than null.
			value = jsonObject.optString(key, "");
		}
		return value;
	}
}
