/*
 * Parses a friend-list response. The top-level code and description go into a FriendParentMessage,
 * and each object in the content array becomes a FriendMessage collected into a Group.
 */
package com.lorsanex.vdisk.parser;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.ParseException;
import com.lorsanex.vdisk.model.FriendMessage;
import com.lorsanex.vdisk.model.FriendParentMessage;
import com.lorsanex.vdisk.model.Group;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendInfoParser extends AbstractParser<FriendParentMessage> {

	private static final boolean DEBUG = false;

	public FriendInfoParser() {

	}

	@Override
	public FriendParentMessage parseInner(String response) throws JSONException, IOException, BaseException, ParseException {

		FriendParentMessage message= new FriendParentMessage();
		JSONObject js = new JSONObject(response);
		 
		 message.setCode(getString(js, "code"));
		 message.setMessage(getString(js, "description"));
		 // getJSONArray throws a JSONException when content is missing or is not an array, and
		 // AbstractParser.parse then checks that response for code 10.
		 JSONArray jsonArray = js.getJSONArray("content");
		 Group<FriendMessage> group = new Group<FriendMessage>();
		 for (int i = 0; i < jsonArray.length(); i++){
			 // Each array element must be a JSON object; any other value makes this cast throw
			 // ClassCastException.
			 JSONObject friendObject = (JSONObject) jsonArray.opt(i);
			 FriendMessage friendInfo = new FriendMessage();
			 // loginName, id and nickname are required in each entry: getString throws a
			 // JSONException when one is absent, and id must also be integer text.
			 friendInfo.setName(friendObject.getString("loginName"));
			 friendInfo.setId(Integer.valueOf(friendObject.getString("id")));
			 friendInfo.setNickName(friendObject.getString("nickname"));
			 friendInfo.setIsCheck(false);
			 group.add(friendInfo);
		 }
		 message.setRelationList(group);
		return message;

	}
   
}
