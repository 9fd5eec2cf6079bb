/*
 * Turns a {code, message} JSON reply into a ReturnMessage; most edit calls share this parser.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.ReturnMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the generic {code, message} reply of registration and most edit calls into a
 * ReturnMessage.
 */
public class RegMessageParser extends AbstractParser<ReturnMessage>{
	
	private static final boolean DEBUG = false;
	
	/**
	 * Both fields are read with getString, so missing keys give "" and only malformed JSON makes
	 * this fail.
	 */
	@Override
	public ReturnMessage parseInner(String json) throws JSONException,IOException, BaseException, ParseException {
		 
		 ReturnMessage message = new ReturnMessage();
		 // A reply that is not a JSON object, such as an HTML error page, throws JSONException
		 // here.
		 JSONObject js = new JSONObject(json);
		 
		 // Example: {"code":"10"} gives code "10" and message "", which ReturnMessage reads as an
		 // expired session.
		 message.setCode(getString(js, "code"));
		 message.setMessage(getString(js, "message"));
		 
		 return message;
	}
}
