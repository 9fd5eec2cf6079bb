/*
 * Lets the user pick a downloaded file on the phone and hand it to the hosting
 * FriendShareDiskActivity for upload. getView binds each DiskMessage row and hides the select
 * button on folders. Tapping the button records the row position in checkPosition and gives the
 * item a random file ID. It then calls serviceUpload on the activity. Because checkPosition
 * outlives any single row view, a recycled view is repainted pressed or normal from it on every
 * bind.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsanex.vdisk.FriendShareDiskActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.DiskMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 将手机已下载文件展示给用户选择
 * 
 */

public class FriendDiskLocalFileAdapter extends BaseObservableListAdapter<DiskMessage> {

    private static final String TAG = "FriendDiskLocalFileAdapter";
    private static final boolean DEBUG = false;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private DiskMessage mSelectInfo;

    /**
     * Positions whose select button has been tapped; entries are only ever added, so a row stays
     * shown as pressed for the adapter's lifetime.
     */
    List<Integer> checkPosition = new ArrayList<Integer>();

    public FriendDiskLocalFileAdapter(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated only when no view is recycled; the holder caches the lookups so reused
            // views skip findViewById.
            convertView = mInflater.inflate(R.layout.file_list_item_local, null);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.tvFileTime = (TextView) convertView.findViewById(R.id.file_time);
            holder.btnFileSelect = (Button) convertView.findViewById(R.id.btn_file_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DiskMessage info = list.get(position);
        if (info != null) {
            String name = info.getFileName();
            holder.tvFileName.setText(name);
            holder.tvFileTime.setText(info.getCreateTime());
            // 判断文件夹扩展名按钮显示
            if (info.isFolder()) {
                holder.btnFileSelect.setVisibility(View.GONE);
            } else {
                holder.btnFileSelect.setVisibility(View.VISIBLE);
            }
        }
        // 点击选择按钮
        holder.btnFileSelect.setTag(new Integer(position));

        boolean isMoving = false;
        // contains compares Integer values with equals, so a new boxed Integer matches an entry
        // stored earlier.
        if (checkPosition.contains(new Integer(position))) {
            isMoving = true;
        }
        if (isMoving) {
            holder.btnFileSelect.setBackgroundResource(R.drawable.file_move_pressed);
        } else {
            holder.btnFileSelect.setBackgroundResource(R.drawable.btn_file_move_selector);
        }
        holder.tvFileName.setTag(info.getPublicUrl());
        final Button selectButton = holder.btnFileSelect;
        holder.btnFileSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSelectInfo = list.get(position);
                if (!checkPosition.contains(selectButton.getTag())) {
                    checkPosition.add(((Integer) selectButton.getTag()));
                }
                v.setBackgroundResource(R.drawable.file_move_pressed);
                // 虚假的fileID
                int fakeFileId = (int) Math.round(Math.random() * 8999 + 1000);
                mSelectInfo.setFileID(fakeFileId);
                ((FriendShareDiskActivity)mContext).serviceUpload(mSelectInfo);
            }
        });
        return convertView;
    }

    class ViewHolder {
        /** 文件名-文件夹名 **/
        public TextView tvFileName;
        /** 文件创建时间 **/
        public TextView tvFileTime;
        /** 选择按钮 **/
        public Button btnFileSelect;
    }

}
