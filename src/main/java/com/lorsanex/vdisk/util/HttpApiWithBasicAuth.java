/*
 * Concrete HttpApi that passes every request, unchanged, with its parser to the inherited
 * executeHttpRequest; AbstractHttpApi keeps the client and version string from the constructor.
 */
package com.lorsanex.vdisk.util;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.BaseType;
import com.lorsanex.vdisk.parser.Parser;

import java.io.IOException;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HttpApi QuareManager uses. No Authorization header is sent: the session is the cookie the
 * login reply sets in the shared client's cookie store, and proxy credentials, if any, are set on
 * that client by App.setProxy.
 */
public class HttpApiWithBasicAuth extends AbstractHttpApi {

	public HttpApiWithBasicAuth(DefaultHttpClient httpClient, String clientVersion) {
		super(httpClient, clientVersion);
	}

	@Override
	public <T extends BaseType> T doHttpRequest(HttpRequestBase httpRequest, Parser<? extends T> parser)
			throws ParseException, BaseException, IOException {
		// Any status handling and parsing belongs to the base class; this override adds no
		// headers.
		return executeHttpRequest(httpRequest, parser);
	}
}
