/*
 * Lists note categories as choices. The last entry in the list is shown as the fixed 添加分类 item
 * with a visible icon instead of its own name.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.NotepadType;

public class NotepadTypeOptionsAdapter extends BaseObservableListAdapter<NotepadType> {
    private static final String TAG = "NotepadTypeOptionsAdapter";

    private static final boolean DEBUG = false;
    
    private final Context mContext;

    private final LayoutInflater mInflater;

    public NotepadTypeOptionsAdapter(Context c) {
        super(c);
        mContext = c;
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.notepad_newtype_item,
                    null);

            holder.ivNotepadIcon = (ImageView) convertView
                    .findViewById(R.id.new_ico);
            holder.tvSortName = (TextView) convertView
                    .findViewById(R.id.type_name);
            convertView.setTag(holder);
        }

        // Read from the tag in both cases, including right after inflation, because the new holder
        // was just stored there.
        holder = (ViewHolder) convertView.getTag();
        NotepadType info = list.get(position);
        
        int count = list.size();
        if (info != null) {
            // Only the last position gets the fixed label and a visible icon. With 3 entries,
            // positions 0 and 1 show their sort names and position 2 shows the label. Other rows
            // hide the icon with INVISIBLE, which keeps its space in the layout.
            if(position+1 == count){
                holder.tvSortName.setText("添加分类");
                holder.ivNotepadIcon.setVisibility(View.VISIBLE);
            }else{
                String title = info.getSortName();
                
                holder.tvSortName.setText(title);
                holder.ivNotepadIcon.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;

    }

    class ViewHolder {

        public ImageView ivNotepadIcon;

        public TextView tvSortName;

    }
}
