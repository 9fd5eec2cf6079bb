/*
 * Rows are recycled through a ViewHolder stored in each row's tag. The checked state lives in the
 * FriendMessage items, not in the views: binding copies it into the check box, and the check
 * listener writes changes back by position, so getCheckList sees ticks on rows scrolled out of
 * view.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.FriendMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Friend list of the "share a disk with friends" popup. Each row has a check box bound to the
 * friend's check flag; a tap anywhere on the row toggles it.
 */
public class FriRelationAdapter extends BaseObservableListAdapter<FriendMessage> {

	private final LayoutInflater mInflater;

	/**
	 * This list is reused by every getCheckList call, so callers hold the same object, and it is
	 * rebuilt on the next call.
	 */
	private final List<String> checkedList = new ArrayList<String>();

	public FriRelationAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The login names of the checked friends, in list order.
	 */
	public List<String> getCheckList() {
		// With friends a (checked), b and c (checked) this returns [a, c] by login name; a second
		// call clears and refills the same object.
		checkedList.clear();
		for (FriendMessage friend : list) {
			if (friend.getIsCheck()) {
				checkedList.add(friend.getName());
			}
		}
		return checkedList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the root's layout parameters from the XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.disk_frilist_item, null);
			holder.item = convertView.findViewById(R.id.file_item);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
			holder.tvName = (TextView) convertView.findViewById(R.id.friend_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FriendMessage friend = list.get(position);
		// A nickname is shown when there is one, otherwise the login name.
		String nickName = friend.getNickName();
		if (nickName != null && nickName.length() > 0) {
			holder.tvName.setText(nickName);
		} else {
			holder.tvName.setText(friend.getName());
		}
		// The old listener is detached first, so setChecked does not write into the item the
		// recycled row showed before.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(friend.getIsCheck());
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes to the item at the position captured on this bind; rebinding the row
				// replaces this listener.
				list.get(position).setIsCheck(isChecked);
			}
		});
		final CheckBox checkBox = holder.checkBox;
		holder.item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggle fires onCheckedChanged, so a tap on the row updates the item the same way
				// as a tap on the box.
				checkBox.toggle();
			}
		});
		return convertView;
	}

	/**
	 * Views of one row, looked up once when the row is inflated and reused on each rebind.
	 */
	class ViewHolder {
		/** 整行 **/
		public View item;
		/** 选择按钮 **/
		public CheckBox checkBox;
		/** 好友名称 **/
		public TextView tvName;
	}
}
