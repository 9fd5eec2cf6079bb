/*
 * Fills a VidskMessage with the disk totals from a JSON response. Each key matches its field name,
 * and its value is stored as a string that is empty when the key is missing or null.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.VidskMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VdiskParser extends AbstractParser<VidskMessage>{
	
	private static final boolean DEBUG = false;
	
	@Override
	public VidskMessage parseInner(String json) throws JSONException,IOException, BaseException, ParseException {
		 
		 VidskMessage message = new VidskMessage();
		 JSONObject js = new JSONObject(json);
		 
		 // Nothing is parsed as a number here, so sizes and counts need converting by the caller.
		 message.setFCount(getString(js, "fCount"));
		 message.setPSpace(getString(js, "pSpace"));
		 message.setTCount(getString(js, "tCount"));
		 message.setUsedPSpace(getString(js, "usedPSpace"));
		 
		 return message;
	}
}
