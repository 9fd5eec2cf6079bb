/*
 * Downloads an APK in two steps and then opens the system installer on it. First it fetches a JSON
 * document whose appUrl field names the package, then it streams that package to a fixed file on
 * external storage. Each readDownload overload stores the proxy settings in static fields, builds
 * a Handler that shows progress either in a notification or in a ProgressDialog, and starts a
 * worker thread that runs DownFile. DownFile reports back through message codes 0 (length known),
 * 1 (chunk written), 2 (done) and 3 (failed). The single instance returned by getinstance carries
 * the byte counters and notification objects from one call to the next.
 */
package com.lorsanex.cloudnewsinterface;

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
import org.apache.http.HttpStatus;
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
	 * Pool limits for the ThreadSafeClientConnManager: 800 connections in total and 400 per route.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 400 * 2;
	private static final int MAX_ROUTE_CONNECTIONS = 200 * 2;
	/**
	 * Milliseconds a request waits for a free pooled connection, passed to
	 * ConnManagerParams.setTimeout.
	 */
	private static final int WAIT_TIMEOUT = 10000;
	/**
	 * In seconds; createHttpParams multiplies it by 1000 for the connect and socket timeouts.
	 */
	private static final int TIMEOUT = 60;
	private static final String UPDATE_NAME = "XinhuaCloudNews.apk";
	/**
	 * Static proxy settings written by readDownload on the calling thread and read by
	 * createHttpClient inside DownFile on the worker thread.
	 */
	private static boolean isProxyOpen;
	private static String host;
	private static int port;

	/**
	 * Written by the worker thread in DownFile and read by the handlers to compute progress; each
	 * readDownload call resets DownedFileLength to 0.
	 */
	private long FileLength;
	private long DownedFileLength = 0;
	private String appUrl;
	private ProgressDialog pBar;

	private NotificationManager notification_manager;
	private Notification notification;
	private PendingIntent pendingIntent;
	private Intent notification_intent;
	private RemoteViews notification_view;
	/**
	 * A fixed id, so every notify and cancel call acts on the same notification entry.
	 */
	private int notificationId = 5874;
	/**
	 * time is when the notification was last refreshed and nowTime is the current handler tick;
	 * percent is the last percentage shown and nowPercent is the one just computed.
	 */
	long time;
	long nowTime;
	int percent = 0, nowPercent = 0;
	/**
	 * Stops the notification-bar download from starting twice; it is set on entry and cleared when
	 * the handler receives message 2 or 3.
	 */
	boolean isRun = false;

	/**
	 * Retries a dropped connection or a request without a body while fewer
	 * than five attempts have been made; SSL handshake failures are not retried.
	 */
	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			boolean retry = false;
			// Any other case, including every failure from the fifth attempt on, returns false,
			// and the IOException then reaches DownFile's catch.
			if (executionCount < 5) {
				if (exception instanceof NoHttpResponseException) {
					// Retry if the server dropped connection on us
					retry = true;
				} else if (exception instanceof SSLHandshakeException) {
					// Do not retry on SSL handshake exception
					retry = false;
				} else {
					HttpRequest request = (HttpRequest) context
							.getAttribute(ExecutionContext.HTTP_REQUEST);
					// A request that carries an entity is not resent, because resending its body
					// could repeat side effects; both GETs here carry none and so qualify for
					// retry.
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

	private DefaultHttpClient mHttpClient;

	private static UpdateReadUtil util = null;

	/**
	 * Creates the shared instance on first use, so the isRun flag, counters and notification
	 * objects persist across start calls.
	 */
	public static UpdateReadUtil getinstance() {
		if (util == null)
			util = new UpdateReadUtil();
		return util;
	}

	/**
	 * 通知栏方式下载
	 */
	public void readDownload(final Context context, final String url, boolean isProxyOpen, String host, final int port,int t) {
		// A call that arrives while a download is running only shows the toast and returns,
		// leaving the running transfer and its notification untouched.
		if(isRun == true){
			Toast.makeText(context.getApplicationContext(), "正在下载中，请稍候", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(context.getApplicationContext(), "正在下载中，请稍候", Toast.LENGTH_LONG).show();
		// Set at once, so a second call before the first response arrives waits its turn.
		isRun = true;

		UpdateReadUtil.isProxyOpen = isProxyOpen;
		UpdateReadUtil.host = host;
		UpdateReadUtil.port = port;
		DownedFileLength = 0;

		// The notification, its PendingIntent and its RemoteViews are built once per shared
		// instance; later calls reuse them, still bound to the first caller's context.
		if (notification == null) {
			notification_manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			// Tapping the notification reopens the activity class of the context that started the
			// first download.
			notification_intent = new Intent(context, context.getClass());
			pendingIntent = PendingIntent.getActivity(context, 0,
					notification_intent, 0);
			notification.icon = android.R.drawable.stat_sys_download;

			notification_view = new RemoteViews(context.getPackageName(),
					getRealId(context, "layout", "cloudnews_update"));
			notification.contentIntent = pendingIntent;
		}

		// Resets the bar to 0 of 100 before the worker starts, because a reused view may still
		// show the previous run's percentage.
		notification_view.setProgressBar(
				getRealId(context, "id", "pbDownload"), 100, 0,
				false);

		notification_view.setTextViewText(
				getRealId(context, "id", "tvProcess"), "已下载" + 0 + "%");
		notification.contentView = notification_view;
		notification_manager.notify(notificationId, notification);

		// Bound to the Looper of the thread that calls readDownload, so messages posted by
		// DownFile are handled on that thread, not on the worker.
		final Handler handler = new Handler() {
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
						Calendar mCalendar = Calendar.getInstance();
						mCalendar.setTimeInMillis(nowTime - time);
						// Integer percentage: for example, 30,000 of 120,000 bytes gives 3,000,000
						// / 120,000 = 25.
						nowPercent = (int) (DownedFileLength * 100 / FileLength);
						// 进度增加且距上次刷新至少一秒时才更新通知栏
						if (nowPercent > percent
								&& mCalendar.get(Calendar.SECOND) > 0) {
							time = nowTime;
							percent = nowPercent;

							notification_view.setTextViewText(getRealId(
									context, "id", "tvProcess"), "已下载"
									+ percent + "%");
							notification_view.setProgressBar(getRealId(
									context, "id", "pbDownload"),
									100, percent, false);
							notification.contentView = notification_view;
							notification_manager.notify(notificationId,
									notification);
						}
						break;
					case 2:
						// On success it clears the running flag and the counters, removes the
						// notification, and then opens the installer on the saved file.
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
		// Exceptions from DownFile are discarded here; DownFile itself turns its own failures into
		// message 3.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					DownFile(handler, url);
				} catch (Exception e) {
				}
			}
		};
		thread.start();
	}

	/**
	 * 进度条方式下载
	 */
	public void readDownload(final Context context, final String url,
			boolean isProxyOpen, String host, final int port) {

		// In the progress-dialog variant there is no isRun guard, so each call opens its own
		// dialog and starts its own thread, although the byte counters are shared on the one
		// instance.
		UpdateReadUtil.isProxyOpen = isProxyOpen;
		UpdateReadUtil.host = host;
		UpdateReadUtil.port = port;

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						// Byte counts are cast to int, so the dialog's maximum and position are
						// measured in bytes rather than percent.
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
		// Dismissing the dialog only hides it; the worker thread keeps downloading, and message 2
		// still calls pBar.cancel and then installApk.
		pBar.setCancelable(true);
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.show();
		final Thread thread = new Thread() {
			@Override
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
		try {
			// Built here, after readDownload has set the proxy fields it reads.
			mHttpClient = createHttpClient();
			// The first request expects JSON with an appUrl field; on a non-200 status or an empty
			// body, appUrl keeps whatever value an earlier call left in the shared instance.
			HttpGet pageGet = new HttpGet(url);
			HttpResponse pageResponse = mHttpClient.execute(pageGet);
			int statusCode = pageResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				HttpEntity pageEntity = pageResponse.getEntity();
				if (pageEntity != null) {
					String result = EntityUtils.toString(pageEntity, "UTF-8");
					appUrl = getString(result, "appUrl");
				}
			}

			HttpGet get = new HttpGet(appUrl);
			// The second request fetches the package itself; any non-200 status is thrown as an
			// exception so that the catch below sends message 3.
			get.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = mHttpClient.execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception();
			}
			HttpEntity entity = response.getEntity();
			// The length comes from the response header, and message 0 follows so the handler can
			// set up its progress display before the first chunk arrives.
			FileLength = (int) entity.getContentLength();

			Message mes = new Message();
			mes.what = 0;
			handler.sendMessage(mes);
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				// The file is always written under the same name at the root of external storage,
				// replacing any earlier download; installApk opens this same path.
				File file = new File(Environment.getExternalStorageDirectory(), UPDATE_NAME);
				fileOutputStream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int ch = -1;
				// Copies in chunks of up to 1,024 bytes and sends message 1 after each one; the
				// notification handler limits its redraws, while the dialog handler updates on
				// every message.
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					DownedFileLength += ch;

					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);

				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			Message messages = new Message();
			messages.what = 2;
			handler.sendMessage(messages);
		} catch (Exception e) {
			Message message = new Message();
			message.what = 3;
			handler.sendMessage(message);
			e.printStackTrace();
		}
	}

	/**
	 * 安装apk
	 */
	private void installApk(Context context) {
		// Uses the context passed to readDownload; ACTION_VIEW with the package-archive MIME type
		// asks the system to show its install screen for the saved file.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), UPDATE_NAME)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private static final DefaultHttpClient createHttpClient() {
		// 注册 http 协议并创建 HttpParams 以用来设置 HTTP 参数
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		// Only plain http on port 80 is registered, so a URL with any other scheme has no scheme
		// registered to connect through.
		supportedSchemes.register(new Scheme("http", sf, 80));
		HttpParams params = createHttpParams();

		// 设置最大连接数
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		// 设置获取连接的最大等待时间
		ConnManagerParams.setTimeout(params, WAIT_TIMEOUT);
		// 设置每个路由最大连接数
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
				MAX_ROUTE_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		// 代理设置
		if (isProxyOpen) {
			// When enabled, every request from this client goes through the given proxy host and
			// port.
			final HttpHost proxy = new HttpHost(host, port);
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		
		// Redirects are not followed, so a 3xx answer to the package request counts as non-200 and
		// makes the download fail.
		HttpClientParams.setRedirecting(params,false);
		// 创建一个 HttpClient 实例
		ClientConnectionManager connManager = new ThreadSafeClientConnManager(
				params, supportedSchemes);
		DefaultHttpClient httpclient = new DefaultHttpClient(connManager,
				params);
		httpclient.setHttpRequestRetryHandler(requestRetryHandler);
		HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
		return httpclient;
	}

	private static final HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();
		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Connection and socket timeout of 60 seconds.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		return params;
	}

	/**
	 * Resolves a resource id by name through reflection on the host app's generated R$className
	 * class; for example, "id" and "pbDownload" read the static field R$id.pbDownload. Any lookup
	 * failure is logged and 0 is returned.
	 */
	public static int getRealId(Context context, String className,
			String indexName) {
		int result = 0;
		try {
			Class<?> mClass = Class
					.forName(context.getPackageName() + ".R$" + className);
			Field mField = mClass.getField(indexName);
			// The field is static, so the object passed to get is ignored; its boxed int value is
			// turned into text and parsed back into an int.
			result = Integer.parseInt(mField.get(mField.getName()).toString());
		} catch (Exception e) {
			Log.e("getIdByReflection error", e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the key's value as a string, or "" when the key is missing or JSON null; malformed
	 * JSON throws JSONException, which DownFile turns into message 3.
	 */
	private String getString(String result, String key) throws JSONException {
		JSONObject jsonObj = new JSONObject(result);
		String retValue = "";
		if (jsonObj.has(key) && !(jsonObj.isNull(key)))
			retValue = jsonObj.optString(key, "");
		return retValue;
	}
}
