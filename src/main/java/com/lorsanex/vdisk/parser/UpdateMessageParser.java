/*
 * Reads an update response's version code, version name, download URL and description into an
 * UpdateMessage, keeping each as a string; absent keys become empty strings.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.UpdateMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessageParser extends AbstractParser<UpdateMessage>{
	
	private static final boolean DEBUG = false;
	
	@Override
	public UpdateMessage parseInner(String json) throws JSONException,IOException, BaseException, ParseException {
		 
		 UpdateMessage message = new UpdateMessage();
		 JSONObject js = new JSONObject(json);
		 
		 // verCode stays text, so a caller comparing versions must convert it first.
		 message.setVerCode(getString(js, "verCode"));
		 message.setVerName(getString(js, "verName"));
		 message.setAppUrl(getString(js, "appUrl"));
		 message.setDescription(getString(js, "description"));
		 
		 return message;
	}
}
