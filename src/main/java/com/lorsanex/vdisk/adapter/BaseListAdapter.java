/*
 * Subclasses supply getView and read or change list directly; positions double as item ids, so an
 * id names an item only until the list changes.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the items in {@code list}. addAll and clear do not notify;
 * callers call notifyDataSetChanged themselves.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	/**
	 * Starts empty, so getCount is 0 until addAll.
	 */
	protected List<T> list = new ArrayList<T>();

	public BaseListAdapter(Context context) {
	}

	public boolean addAll(List<? extends T> items) {
		return list.addAll(items);
	}

	public void clear() {
		list.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
