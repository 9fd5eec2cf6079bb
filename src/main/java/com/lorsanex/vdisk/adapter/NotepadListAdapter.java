/*
 * Binds NotepadInfo entries to a single row layout that shows each note's title and update time,
 * reusing rows through a ViewHolder kept as the view's tag.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.NotepadInfo;

public class NotepadListAdapter extends BaseObservableListAdapter<NotepadInfo> {
    private static final String TAG = "NotepadListAdapter";

    private static final boolean DEBUG = false;
    
    private final Context mContext;

    private final LayoutInflater mInflater;

    public NotepadListAdapter(Context c) {
        super(c);
        mContext = c;
        mInflater = LayoutInflater.from(c);
    }

    /**
     * A recycled view skips inflation and lookups, and its holder comes from the tag. A null entry
     * leaves the previous row's texts in place. The icon view is looked up but never set here, so
     * it shows whatever the layout gives it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.notepad_listview_item,
                    null);

            holder.ivNotepadIcon = (ImageView) convertView
                    .findViewById(R.id.notepadIcon);
            holder.tvNotepadTitle = (TextView) convertView
                    .findViewById(R.id.notepadTitle);
            holder.tvNotepadTime = (TextView) convertView
                    .findViewById(R.id.notepadTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NotepadInfo info = list.get(position);
        if (info != null) {
            String title = info.getTitle();
            String time = info.getUpdateTime();

            holder.tvNotepadTitle.setText(title);
            holder.tvNotepadTime.setText(time);
        }

        return convertView;

    }
    
    /**
     * Caches the row's views so that findViewById runs only once per inflated row.
     */
    class ViewHolder {

        public ImageView ivNotepadIcon;

        public TextView tvNotepadTitle;

        public TextView tvNotepadTime;

    }
}
