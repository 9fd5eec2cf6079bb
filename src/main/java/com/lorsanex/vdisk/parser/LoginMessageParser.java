/*
 * Copies the login response's code, space and file limits, camera and video ids, and message into
 * a LoginMessage, all as strings with no numeric conversion.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.LoginMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMessageParser extends AbstractParser<LoginMessage>{
	
	private static final boolean DEBUG = false;
	
	@Override
	public LoginMessage parseInner(String json) throws JSONException,IOException, BaseException, ParseException {
		 
		 LoginMessage message = new LoginMessage();
		 JSONObject js = new JSONObject(json);
		 
		 // Every field stays a string and getString falls back to empty, so missing keys never
		 // fail here; only invalid JSON fails, at the constructor.
		 message.setCode(getString(js, "code"));
		 message.setMaxPSpace(getString(js, "maxPSpace"));
		 message.setCameraId(getString(js, "cameraId"));
		 message.setVideoId(getString(js, "videoId"));
		 message.setMaxFileSize(getString(js, "maxFileSize"));
		 message.setMaxFileCount(getString(js, "maxFileCount"));
		 message.setMessage(getString(js, "message"));
		 
		 return message;
	}
}
