/*
 * Turns one JSON reply into a FileMessage. The name key has a fallback, and createTime is left
 * unset when it is absent.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.FileMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the reply of a folder create or a file upload into a FileMessage.
 */
public class FileMessageParser extends AbstractParser<FileMessage>{
	
	private static final boolean DEBUG = false;
	
	/**
	 * Missing keys give "", except createTime, which stays null so that the upload code falls
	 * back to the queue's start time. The name is read from "name", or from "fileName" when that
	 * is empty.
	 */
	@Override
	public FileMessage parseInner(String json) throws JSONException,IOException, BaseException, ParseException {
		 
		 FileMessage message = new FileMessage();
		 // Malformed JSON throws JSONException here, before any field is read.
		 JSONObject js = new JSONObject(json);
		 
		 // Example: {"fileName":"a.jpg"} gives name "a.jpg", while
		 // {"name":"b.jpg","fileName":"a.jpg"} gives "b.jpg".
		 String name = getString(js, "name");
		 if (name.equals("")) {
			 name = getString(js, "fileName");
		 }
		 message.setCode(getString(js, "code"));
		 message.setMessage(getString(js, "message"));
		 String createTime = getString(js, "createTime");
		 if (!createTime.equals("")) {
			 message.setCreateTime(createTime);
		 }
		 message.setName(name);
		 
		 return message;
	}
}
