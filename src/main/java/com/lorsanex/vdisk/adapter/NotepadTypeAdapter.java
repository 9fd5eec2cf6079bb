/*
 * Lists note categories by name and lets each row's expand button rename its category. The rename
 * dialog builds a new NotepadType from the row's entry and hands it to the hosting
 * NotepadTypeActivity, which the Context must be.
 */
package com.lorsanex.vdisk.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanex.vdisk.NotepadTypeActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.action.EditTextWatcherListener;
import com.lorsanex.vdisk.model.NotepadType;

public class NotepadTypeAdapter extends BaseObservableListAdapter<NotepadType> {
    private static final String TAG = "NotepadTypeAdapter";

    private static final boolean DEBUG = false;
    
    private final Context mContext;

    private final LayoutInflater mInflater;

    public NotepadTypeAdapter(Context c) {
        super(c);
        mContext = c;
        mInflater = LayoutInflater.from(c);
    }

    /**
     * Rows are inflated once and then reused through the holder in the tag. The click listener is
     * set again on every bind, so it refers to the entry now at this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.notepad_type_item,
                    null);

            holder.ivNotepadIcon = (ImageView) convertView
                    .findViewById(R.id.file_ico);
            holder.tvSortName = (TextView) convertView
                    .findViewById(R.id.file_name);
            holder.ivNotepadExpand = (ImageView) convertView
                    .findViewById(R.id.btn_file_expand);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the listener below can use it; it is the entry at bind time, not at
        // click time.
        final NotepadType info = list.get(position);
        if (info != null) {
            String title = info.getSortName();

            holder.tvSortName.setText(title);
        }

        holder.ivNotepadExpand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click creates a new EditText prefilled with the current name and shows it
                // in a rename dialog. Cancel only closes the dialog.
                final EditText etName = new EditText(mContext);
                // 简单记事直接编辑
                 String newName = info.getSortName();
                 etName.setText(newName);
                 etName.addTextChangedListener(new EditTextWatcherListener(
                 etName));
                 Dialog dg = new AlertDialog.Builder(mContext)
                         .setTitle(mContext.getString(R.string.file_rename_tip))
                         .setIcon(
                                 android.R.drawable.ic_dialog_info)
                         .setView(etName)
                         .setPositiveButton("确定",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(
                                             DialogInterface dialog, int which) {
                                         // On OK the trimmed text becomes the new name. The ID,
                                         // introduction and both times are copied unchanged from
                                         // the entry, and the original entry is not modified here.
                                         String filename = etName.getText()
                                                 .toString().trim();
                                         NotepadType renamed = new NotepadType();
                                         renamed.setSortName(filename);
                                         renamed.setSortID(info.getSortID());
                                         renamed.setIntroduction(info.getIntroduction());
                                         renamed.setCreateTime(info.getCreateTime());
                                         renamed.setUpdateTime(info.getUpdateTime());
                                         ((NotepadTypeActivity) mContext).renameNotepadType(renamed);
                                     }
                                 }).setNegativeButton("取消", null)
                         .create();
                 dg.show();
            }
        });

        return convertView;

    }

    /**
     * tvNotepadTime is not looked up by this adapter, so it stays null, and ivNotepadIcon is
     * looked up but never used.
     */
    class ViewHolder {

        public ImageView ivNotepadIcon;

        public TextView tvSortName;

        public TextView tvNotepadTime;

        public ImageView ivNotepadExpand;

    }
}
