/*
 * Shows a list of names the caller owns and reports taps as handler messages rather than acting on
 * them, so the handler's owner decides what selecting or deleting does. The list is held by
 * reference: when the caller removes a name, it must call notifyDataSetChanged so that rows rebind
 * with their new positions.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsanex.vdisk.R;

import java.util.ArrayList;

/**
 * Drop-down list of the saved accounts on the login screen. A tap on a row sends what=1 with
 * "selIndex", a tap on its delete icon what=2 with "delIndex", both to the given handler.
 */
public class OptionsAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private final Handler mHandler;

	/**
	 * Not copied: changes the caller makes show after the next notifyDataSetChanged.
	 */
	private final ArrayList<String> mUserNames;

	public OptionsAdapter(Context context, Handler handler, ArrayList<String> userNames) {
		mInflater = LayoutInflater.from(context);
		mHandler = handler;
		mUserNames = userNames;
	}

	@Override
	public int getCount() {
		return mUserNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mUserNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.login_option_item, null);
			holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl);
			holder.textView = (TextView) convertView.findViewById(R.id.name);
			holder.imageView = (ImageView) convertView.findViewById(R.id.delImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(mUserNames.get(position));
		// The listeners are set on every bind so that they carry this row's current position.
		holder.rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage(1, "selIndex", position);
			}
		});
		holder.imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage(2, "delIndex", position);
			}
		});
		return convertView;
	}

	private void sendMessage(int what, String key, int position) {
		// obtainMessage ties the message to mHandler, so it is handled on that handler's thread.
		Message msg = mHandler.obtainMessage(what);
		Bundle data = new Bundle();
		// The position travels in a Bundle; tapping the delete icon of the third row sends what=2
		// with delIndex 2.
		data.putInt(key, position);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
