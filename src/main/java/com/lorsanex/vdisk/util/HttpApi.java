package com.lorsanex.vdisk.util;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.BaseType;
import com.lorsanex.vdisk.parser.Parser;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The HTTP calls QuareManager makes: building GET and POST requests from name/value pairs, and
 * executing a request whose reply body is turned into a model by a parser.
 */
public interface HttpApi {

	/**
	 * A GET of url with the non-null pairs as its query string; plain url when pairs is null or
	 * empty.
	 */
	HttpGet createHttpGet(String url, NameValuePair... nameValuePairs);

	/**
	 * A POST of url with the non-null pairs as a UTF-8 form body.
	 */
	HttpPost createHttpPost(String url, NameValuePair... nameValuePairs);

	<T extends BaseType> T doHttpRequest(HttpRequestBase httpRequest, Parser<? extends T> parser)
			throws ParseException, BaseException, IOException;
}
