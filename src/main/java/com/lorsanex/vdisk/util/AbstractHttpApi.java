/*
 * Base of the HTTP layer. createHttpClient builds one pooled client, and subclasses build requests
 * through createHttpGet and createHttpPost. Those requests run through executeHttpRequest, which
 * sends a 200 body to a parser and turns every other status into an exception. Because one client
 * is shared by all threads, its pool limits and cookie store are shared state for the whole app,
 * and a new client would drop the session. Null parameter values are removed before both query
 * strings and form bodies are built.
 */
package com.lorsanex.vdisk.util;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.CredentialsException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.BaseType;
import com.lorsanex.vdisk.parser.Parser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Shared part of the HTTP layer: builds the one thread-safe client the whole app uses (its cookie
 * store holds the login session), builds GET/POST requests tagged with the client version, and
 * executes a request, mapping the HTTP status to the app's exceptions and a 200 body to a parsed
 * model.
 */
public abstract class AbstractHttpApi implements HttpApi {

	/**
	 * The client version goes out as the value of the User-Agent header on every request this
	 * class builds.
	 */
	private static final String CLIENT_VERSION_HEADER = "User-Agent";

	/** Connect and read timeout, in seconds. */
	private static final int TIMEOUT = 60;

	/**
	 * The client is shared by API calls, the transfer service (one upload and one download at a
	 * time), the update check and the image loader, all to the same host, so the default of two
	 * connections per route would make API calls wait for a running transfer.
	 */
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
	/**
	 * Twice the per-route limit, so another host still gets connections while one host holds all
	 * ten.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 20;

	/**
	 * Shared across threads. Its cookie store carries the session, so requests sent through any
	 * other client would go without it.
	 */
	private final DefaultHttpClient mHttpClient;

	private final String mClientVersion;

	protected AbstractHttpApi(DefaultHttpClient httpClient, String clientVersion) {
		mHttpClient = httpClient;
		mClientVersion = clientVersion;
	}

	/**
	 * Executes the request and parses a 200 reply (read as UTF-8) with parser. An IOException
	 * aborts the request and is rethrown as it is, so callers can tell the network failures
	 * apart; any other status drains the reply and throws.
	 */
	public <T extends BaseType> T executeHttpRequest(HttpRequestBase httpRequest, Parser<? extends T> parser)
			throws CredentialsException, ParseException, BaseException, IOException {
		HttpResponse response;
		try {
			// Closes pooled connections whose keep-alive has expired. Stale checking is off, so
			// nothing else catches them before reuse.
			mHttpClient.getConnectionManager().closeExpiredConnections();
			response = mHttpClient.execute(httpRequest);
		} catch (IOException e) {
			// Aborting returns the connection to the manager, so a failed request does not keep
			// one of the per-route slots.
			httpRequest.abort();
			throw e;
		}

		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (statusCode == HttpStatus.SC_OK) {
			// Reads the body to the end, which frees the pooled connection. A charset in
			// Content-Type takes precedence over the UTF-8 default, and any parser exception
			// passes straight through.
			return parser.parse(EntityUtils.toString(entity, HTTP.UTF_8));
		}

		// The body of any other reply is drained so the pooled connection can be reused.
		if (entity != null) {
			entity.consumeContent();
		}
		// Example: a 302 throws RedirectsException, while a 403, which has no case of its own,
		// falls to the default BaseException.
		switch (statusCode) {
		case HttpStatus.SC_MOVED_PERMANENTLY:
		case HttpStatus.SC_MOVED_TEMPORARILY:
			// Redirects are off, so a redirect (to the login page) arrives here.
			throw new RedirectsException("需要重新登录");
		case HttpStatus.SC_UNAUTHORIZED:
			throw new CredentialsException("网络站点访问未经授权");
		case HttpStatus.SC_NOT_FOUND:
			throw new BaseException("网络地址错误");
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			throw new BaseException("服务器内部错误");
		default:
			throw new BaseException("连接服务器错误，请稍候.");
		}
	}

	@Override
	public HttpGet createHttpGet(String url, NameValuePair... nameValuePairs) {
		// Example: pairs a="1" and b=null turn url into url?a=1. Values are form-encoded as UTF-8,
		// so "x y" becomes x+y. With no non-null pairs the url is used as given.
		List<NameValuePair> params = stripNulls(nameValuePairs);
		if (!params.isEmpty()) {
			url = url + "?" + URLEncodedUtils.format(params, HTTP.UTF_8);
		}
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader(CLIENT_VERSION_HEADER, mClientVersion);
		return httpGet;
	}

	@Override
	public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader(CLIENT_VERSION_HEADER, mClientVersion);
		try {
			// Null-valued pairs are left out of the form body as well; an empty list still sets an
			// empty form entity.
			httpPost.setEntity(new UrlEncodedFormEntity(stripNulls(nameValuePairs), HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch does not run in
			// practice.
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		return httpPost;
	}

	/**
	 * The one client of the app: thread-safe pool, http and https, connect and read timeouts,
	 * no stale check and no redirects.
	 */
	public static final DefaultHttpClient createHttpClient() {
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams httpParams = createHttpParams();
		// Must stay off. Otherwise redirects are followed and a 3xx never reaches the switch in
		// executeHttpRequest.
		HttpClientParams.setRedirecting(httpParams, false);

		// The thread-safe manager lets the service, the image loader and the UI-side calls use the
		// client at the same time.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		return new DefaultHttpClient(ccm, httpParams);
	}

	private static final HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();

		// Stale checks would cost a read before every reuse. With them off, a dead pooled
		// connection shows up as an IOException on the request.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Example: TIMEOUT 60 gives 60000 ms both to connect and for each socket read. A longer
		// stall throws SocketTimeoutException, which is an IOException.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
		return params;
	}

	/**
	 * The pairs whose value is not null; an empty list for a null array.
	 */
	private static List<NameValuePair> stripNulls(NameValuePair... nameValuePairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (nameValuePairs == null) {
			return params;
		}
		// The pairs that remain keep their original order.
		for (int i = 0; i < nameValuePairs.length; i++) {
			NameValuePair param = nameValuePairs[i];
			// Only null values are dropped. An empty string is kept and sent as key=.
			if (param.getValue() != null) {
				params.add(param);
			}
		}
		return params;
	}
}
