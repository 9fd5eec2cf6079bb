/*
 * Downloads an update package in two steps and hands it to the system installer, reporting
 * progress either in a status-bar notification or in a progress dialog. A caller gets the shared
 * instance and calls one of the readDownload overloads on a thread with a Looper. Each overload
 * builds a Handler there and starts a worker thread running DownFile. DownFile fetches a JSON
 * document whose appUrl field names the file, then streams that file to external storage, posting
 * message codes 0 (length known), 1 (bytes written), 2 (finished) and 3 (failed) back to the
 * Handler. Proxy settings live in static fields that createHttpClient reads when the worker builds
 * its client.
 */
package com.lorsanex.appinsert;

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
	 * Created on the first getinstance call and returned to every later caller, so isRun, the
	 * progress counters and the notification carry over from one download to the next.
	 */
	private static UpdateReadUtil util;

	private static final int MAX_TOTAL_CONNECTIONS = 800;
	private static final int WAIT_TIMEOUT = 10000;
	private static final int MAX_ROUTE_CONNECTIONS = 400;
	private static final int TIMEOUT = 60;
	private static final String UPDATE_NAME = "XinhuaCloudNews.apk";
	/**
	 * Written by readDownload before the worker starts and read by createHttpClient; because they
	 * are static, each new call overwrites them.
	 */
	private static String host;
	private static boolean isProxyOpen;
	private static int port;
	/**
	 * Written by the worker thread and read by the Handler to compute progress; DownedFileLength
	 * is reset to 0 before each download.
	 */
	private long FileLength;
	private long DownedFileLength = 0;
	private ProgressDialog pBar;
	private DefaultHttpClient mHttpClient;
	private String appUrl;
	private PendingIntent pendingIntent;
	private NotificationManager notification_manager;
	private Notification notification;
	private RemoteViews notification_view;
	private Intent notification_intent;

	/**
	 * A fixed id makes each notify call replace the same status-bar entry and lets cancel remove
	 * it.
	 */
	private int notificationId = 5874;
	/**
	 * percent is the value last shown in the notification, nowPercent the one just computed; time
	 * marks the last refresh and nowTime the current message.
	 */
	int percent = 0;
	int nowPercent = 0;
	boolean isRun = false;
	long time;
	long nowTime;
	private String updateName;

	public static UpdateReadUtil getinstance() {
		if (util == null) {
			util = new UpdateReadUtil();
		}
		return util;
	}

	public void readDownload(final Context context, final String path,
			boolean isOpen, String host, final int port, int t, String updateN) {
		// While a download runs, only the toast is shown and no thread starts; isRun is cleared
		// only by codes 2 and 3.
		if (isRun) {
			Toast.makeText(context.getApplicationContext(), "正在下载中，请稍候",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context.getApplicationContext(), "正在下载中，请稍候",
					Toast.LENGTH_LONG).show();
			// Set at once, so a second call before the first response arrives waits its turn.
			isRun = true;
			UpdateReadUtil.isProxyOpen = isOpen;
			UpdateReadUtil.host = host;
			UpdateReadUtil.port = port;
			this.updateName = updateN;
			DownedFileLength = 0;
			// Built on the first call and reused afterwards; the pending intent reopens the
			// caller's own activity class.
			if (null == notification) {
				notification_manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notification = new Notification();
				notification_intent = new Intent(context, context.getClass());
				pendingIntent = PendingIntent.getActivity(context, 0,
						notification_intent, 0);
				notification.icon = android.R.drawable.stat_sys_download;
				notification.contentIntent = pendingIntent;
			}
			// The default package name gets one layout and any other name gets the second; the
			// view is rebuilt on every call.
			if (UPDATE_NAME.equals(updateName)) {
				notification_view = new RemoteViews(context.getPackageName(),
						UpdateReadUtil.getRealId(context, "layout",
								"cloudnews_update"));
			} else {
				notification_view = new RemoteViews(context.getPackageName(),
						UpdateReadUtil.getRealId(context, "layout",
								"filetransfer_update"));
			}
			notification_view.setProgressBar(
					UpdateReadUtil.getRealId(context, "id", "pbDownload"), 100, 0,
					false);
			notification_view.setTextViewText(
					UpdateReadUtil.getRealId(context, "id", "tvProcess"), "已下载"
							+ 0 + "%");
			notification.contentView = notification_view;
			notification_manager.notify(notificationId, notification);
			// The no-argument Handler binds to the calling thread's Looper, so all notification
			// and toast work runs there rather than on the worker.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!Thread.currentThread().isInterrupted()) {
						switch (msg.what) {
						case 0:
							isRun = true;
							percent = 0;
							nowPercent = 0;
							time = System.currentTimeMillis();
							nowTime = System.currentTimeMillis();
							break;
						case 1:
							nowTime = System.currentTimeMillis();
							// c holds the time elapsed since the last refresh; for 1500 ms its
							// SECOND field is 1 and the refresh proceeds, for 400 ms it is 0 and
							// this message is skipped.
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(nowTime - time);
							// For example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
							nowPercent = (int) ((DownedFileLength * 100) / FileLength);
							// 进度增加且距上次刷新至少一秒时才更新通知
							if (nowPercent > percent && c.get(Calendar.SECOND) > 0) {
								time = nowTime;
								percent = nowPercent;
								notification_view.setTextViewText(
										UpdateReadUtil.getRealId(context, "id",
												"tvProcess"), "已下载" + percent + "%");
								notification_view.setProgressBar(
										UpdateReadUtil.getRealId(context, "id",
												"pbDownload"), 100, percent, false);
								notification.contentView = notification_view;
								notification_manager.notify(notificationId,
										notification);
							}
							break;
						// Clears the running flag and counters, removes the notification, then
						// launches the installer on the saved file.
						case 2:
							isRun = false;
							notification_manager.cancel(notificationId);
							percent = 0;
							nowPercent = 0;
							time = 0;
							nowTime = 0;
							installApk(context);
							break;
						case 3:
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

			// DownFile catches its own failures and reports them as code 3, so this catch only
			// swallows what escapes it.
			final Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						DownFile(handler, path);
					} catch (Exception e) {
					}

				}
			};

			thread.start();
		}

	}

	/**
	 * Dialog variant: it has no isRun guard and always saves under the default package name; the
	 * bar counts bytes rather than percent.
	 */
	public void readDownload(final Context context, final String path,
			boolean isOpen, String host, final int port) {
		UpdateReadUtil.isProxyOpen = isOpen;
		UpdateReadUtil.host = host;
		UpdateReadUtil.port = port;
		this.updateName = UPDATE_NAME;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						// The bar maximum is the byte length cast to int.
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
		// The dialog exists before the worker starts, so the first message always finds pBar set.
		pBar.show();

		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					DownFile(handler, path);
				} catch (Exception e) {
				}

			}
		};

		thread.start();
	}

	private void DownFile(Handler handler, String path) {
		try {
			// A new client is built for every download; only the http scheme is registered, so an
			// https path or appUrl makes execute throw and ends in code 3.
			mHttpClient = createHttpClient();
			HttpGet httpGet = new HttpGet(path);
			HttpResponse httpResponse = mHttpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();

			// Any status other than 200 on either request goes to the catch and posts code 3.
			if (code == 200) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String responseMsg = EntityUtils.toString(entity, "UTF-8");
					// getString yields an empty string when appUrl is absent or null.
					appUrl = getString(responseMsg, "appUrl");
				}
			} else {
				throw new Exception();
			}
			HttpGet httpGet1 = new HttpGet(appUrl);
			HttpResponse httpResponse1 = mHttpClient.execute(httpGet1);
			if (httpResponse1.getStatusLine().getStatusCode() != 200) {
				throw new Exception();
			}
			HttpEntity entity1 = httpResponse1.getEntity();
			FileLength = (int) entity1.getContentLength();
			// Code 0 is sent only after FileLength is stored, so the Handler never reads a length
			// from before this download.
			Message m = new Message();
			m.what = 0;
			handler.sendMessage(m);
			InputStream is = entity1.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				File file = new File(
						Environment.getExternalStorageDirectory(),
						updateName);

				fileOutputStream = new FileOutputStream(file);

				byte[] buf = new byte[1024];
				int ch = -1;

				// Each chunk of up to 1024 bytes is added to DownedFileLength and posts code 1;
				// the notification Handler throttles the refreshes these cause.
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					DownedFileLength += ch;
					m = new Message();
					m.what = 1;
					handler.sendMessage(m);
				}
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			// Code 2 is posted only after the stream is flushed and closed, so the installer opens
			// a complete file.
			m = new Message();
			m.what = 2;
			handler.sendMessage(m);

		} catch (Exception e) {

			Message m = new Message();
			m.what = 3;
			handler.sendMessage(m);
			e.printStackTrace();
		}
	}

	/**
	 * Points the installer at the same external-storage file name that DownFile wrote, using the
	 * package-archive MIME type.
	 */
	private void installApk(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), updateName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {

		// 重试机制：不超过5次时才重试
		// 服务器丢掉连接就重试，SSL握手异常不重试
		// 带实体的请求（如post）不重试

		public boolean retryRequest(IOException exception,
				int executionCount, HttpContext context) {
			boolean retry = false;
			// executionCount starts at 1, so retries are allowed after failures 1 to 4; after the
			// fifth failure the count is 5 and the request gives up, for at most five executions.
			if (executionCount < 5) {
				if (exception instanceof NoHttpResponseException) {
					// 如果服务器丢掉了连接，那么就重试
					retry = true;
				} else if (exception instanceof SSLHandshakeException) {
					// 不要重试SSL 握手异常
					retry = false;
				} else {
					HttpRequest request = (HttpRequest) context
							.getAttribute(ExecutionContext.HTTP_REQUEST);

					// HttpGet carries no entity, so the GETs here count as idempotent and are
					// retried on any other IOException.
					boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

					if (idempotent) {
						// Retry if the request is considered idempotent
						retry = true;
					}
				}
			}
			return retry;
		}
	};

	private static final DefaultHttpClient createHttpClient() {

		// Only plain http on port 80 is registered.
		SchemeRegistry supportedSchemes = new SchemeRegistry();

		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));

		HttpParams httpParams = UpdateReadUtil.createHttpParams();

		// The pool allows 800 connections in total and 400 per route, and a request waits up to
		// 10000 ms for a pooled connection.
		ConnManagerParams.setMaxTotalConnections(httpParams,
				MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setTimeout(httpParams, WAIT_TIMEOUT);

		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
				MAX_ROUTE_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);

		if (isProxyOpen) {
			// 如果代理开启了那么就设置代理
			org.apache.http.HttpHost proxy = new org.apache.http.HttpHost(host,
					port);
			httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		// With redirects off, a 3xx response fails the 200 check in DownFile and posts code 3.
		HttpClientParams.setRedirecting(httpParams, false);
		// 不允许重定向
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);

		DefaultHttpClient httpclient = new DefaultHttpClient(ccm, httpParams);
		httpclient.setHttpRequestRetryHandler(requestRetryHandler);
		// Turns off the Expect: 100-continue handshake, so requests go out without waiting for an
		// interim reply.
		HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
		return httpclient;

	}

	private static final HttpParams createHttpParams() {

		final HttpParams params = new BasicHttpParams();

		// Stale checking is off, and both the connect and read timeouts are TIMEOUT * 1000 = 60000
		// ms.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		return params;
	}

	// 通过反射从宿主应用的R类中查找资源id，找不到时返回0
	public static int getRealId(Context context, String className,
			String resName) {
		int resId = 0;
		try {
			// Builds the nested class name, for example the package name plus ".R$layout"; for a
			// static field the argument passed to field.get is ignored.
			Class<?> cls = Class.forName(context.getPackageName() + ".R$"
					+ className);
			Field field = cls.getField(resName);
			resId = Integer.parseInt(field.get(field.getName()).toString());
		} catch (Exception e) {
			Log.e("getIdByReflection error", e.getMessage());
		}
		return resId;
	}

	/**
	 * Returns the key's value as a string, or "" when the key is missing or null; text that is not
	 * valid JSON throws JSONException, which DownFile reports as code 3.
	 */
	private String getString(String string, String key) throws JSONException {
		JSONObject jsonObject = new JSONObject(string);
		String value = "";
		if (jsonObject.has(key) && !jsonObject.isNull(key)) {
			value = jsonObject.optString(key, "");
		}
		return value;
	}

}
