/*
 * Binds a multi-select list of disk files and folders in which each row's checkbox mirrors the
 * item's isCheck flag. The two view types keep file and folder layouts apart. File rows add a time
 * cut at the minute, a formatted size, and either a downloaded thumbnail or a type icon. Checkbox
 * changes write straight back into the list items. getCheckList later collects the file IDs of
 * every checked item.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.ImageDownloader;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 磁盘文件列表相配器
 * 
 */
public class MultSelectAdapter extends BaseObservableListAdapter<DiskMessage> {

    private static final String TAG = "MultSelectAdapter";
    private static final boolean DEBUG = false;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private static final int TYPE_MAX_COUNT = 2;
    private static final int TYPE_FILE = 0;
    private static final int TYPE_FOLDER = 1;
    private ImageDownloader imageDownloader = null;
    private SharedPreferencesUtil util = null;

    List<Integer> checkPosition;

    /**
     * Reused by getCheckList on every call, so callers share one list instance that the next call
     * clears and refills.
     */
    List<Integer> checkedList = new ArrayList<Integer>();

    public MultSelectAdapter(Context context) {
        super(context);
        mContext = context;
        imageDownloader = new ImageDownloader(mContext);
        util = new SharedPreferencesUtil(context);
        mInflater = LayoutInflater.from(context);
        checkPosition = new ArrayList<Integer>();
    }

    
    public MultSelectAdapter(Context context, int selectPosition) {
		super(context);
		mContext = context;
		imageDownloader = new ImageDownloader(mContext);
		util = new SharedPreferencesUtil(context);
		mInflater = LayoutInflater.from(context);
		checkPosition = new ArrayList<Integer>();
	}


	/**
	 * Rebuilds from the items' isCheck flags rather than from row views, so rows that are scrolled
	 * off screen still count.
	 */
	public List<Integer> getCheckList() {
        if (checkedList.size() > 0) {
            checkedList.clear();
        }
        for (DiskMessage diskMessage : list) {
            if (diskMessage.getIsCheck()) {
                checkedList.add(diskMessage.getFileID());
            }
        }
        return checkedList;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        DiskMessage info = list.get(position);
        // Pairs with getViewTypeCount so a folder row is only ever given a recycled folder view.
        return info.isFolder() ? TYPE_FOLDER : TYPE_FILE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
            case TYPE_FILE:
                convertView = mInflater.inflate(R.layout.disk_multlist_item, null);
                holder.ivFileIco = (ImageView)convertView.findViewById(R.id.file_ico);
                holder.tvFileName = (TextView)convertView.findViewById(R.id.file_name);
                holder.tvFileTime = (TextView)convertView.findViewById(R.id.file_time);
                holder.tvFileSize = (TextView)convertView.findViewById(R.id.file_size);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.select_checkbox);
                holder.vPublic = convertView.findViewById(R.id.file_ico_public);
                break;
            case TYPE_FOLDER:
                // The folder layout has no time or size views, so tvFileTime and tvFileSize stay
                // null here; only the file branch below touches them.
                convertView = mInflater.inflate(R.layout.disk_multfolder_item, null);
                holder.ivFileIco = (ImageView)convertView.findViewById(R.id.file_ico);
                holder.tvFileName = (TextView)convertView.findViewById(R.id.file_name);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.select_checkbox);
                holder.vPublic = convertView.findViewById(R.id.file_ico_public);
                break;

            default:
                break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Cleared before setChecked so that binding a recycled view does not fire the previous
        // row's listener and flip the wrong item's flag.
        holder.checkBox.setOnCheckedChangeListener(null);
        DiskMessage info = list.get(position);
        if (info != null) {
            String name = info.getFileName();
            holder.tvFileName.setText(name);
            if (info.getStatus() == 30) {
                holder.vPublic.setVisibility(View.GONE);
            } else {
                holder.vPublic.setVisibility(View.VISIBLE);
            }
            if (!info.isFolder()) {
                // 时间只显示到分钟
                String timeString = info.getCreateTime();
                // Drops everything from the last colon on, e.g. "10:05:33" becomes "10:05"; the
                // string must contain a colon, since substring(0, -1) throws.
                String time = timeString.substring(0, timeString.lastIndexOf(":"));
                holder.tvFileTime.setText(time);
                try {
                    String fileSize = info.getFileSize();
                    long size = Long.valueOf(fileSize);
                    holder.tvFileSize.setText(StringUtil.formatSize(size));
                } catch (NumberFormatException e) {
                    holder.tvFileSize.setText("");
                }
                // 图片文件显示缩略图
                if (util.isActive("thumb", true)
                && (info.getFileType().toLowerCase().equals("jpg")
                    || info.getFileType().toLowerCase().equals("jpeg")
                    || info.getFileType().toLowerCase().equals("png")
                    || info.getFileType().toLowerCase().equals("bmp")
                    || info.getFileType().toLowerCase().equals("gif"))) {
                    // The thumbnail URL is built from the file ID, its create time, "1" and the
                    // lowercased type, and file_img_defalut is passed to the downloader with the
                    // target view.
                    String url = QuareManager.getDiskThumbUrl(String.valueOf(info.getFileID()), info.getCreateTime(),
                        "1", info.getFileType().toLowerCase());
                    this.imageDownloader.download(url, holder.ivFileIco, R.drawable.file_img_defalut);
                } else {
                    holder.ivFileIco.setImageResource(ActivityUtil.loadFileType(info.getFileType()));
                }
            }
            // The item's flag, not the view, holds the checked state, so a recycled checkbox is
            // reset to the row it now shows.
            Boolean isCheck = info.getIsCheck();
            holder.checkBox.setChecked(isCheck);
        }
        // Attached after setChecked, so only user taps from here on update the item at this
        // position.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    list.get(position).setIsCheck(true);
                } else {
                    list.get(position).setIsCheck(false);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        /** 文件名-文件夹名 **/
        public TextView tvFileName;
        /** 文件创建时间 **/
        public TextView tvFileTime;
        /** 文件大小 **/
        public TextView tvFileSize;
        /** 文件icon **/
        public ImageView ivFileIco;
        /** 选择按钮 **/
        public CheckBox checkBox;
        /** 公开标志 **/
        public View vPublic;
    }
}
