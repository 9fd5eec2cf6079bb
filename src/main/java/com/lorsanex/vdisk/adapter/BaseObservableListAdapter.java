/*
 * Generic adapter base whose addAll override hands the given list on unchanged to
 * BaseListAdapter.addAll and returns that call's result.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class BaseObservableListAdapter<T> extends BaseListAdapter<T> {

    public BaseObservableListAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean addAll( List<? extends T> items) {
    	HashSet<T> hs = new HashSet<T>();
    	Iterator<? extends T> it = items.iterator();
    	while(it.hasNext()){
    		T ob = it.next();
    		hs.add(ob);
    	}
        return super.addAll(items);
    }

}
