/*
 * Backs the multi-select list: each FileInfo is shown as a file or folder row with a CheckBox
 * whose state lives in the item's isCheck flag rather than in the view. getView restores that flag
 * onto recycled checkboxes and writes user changes back to the item at the row's position.
 * getCheckList later gathers the IDs of the checked items from those flags. Rows otherwise show
 * the same name, public marker, time, size and thumbnail-or-icon as the main file list.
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
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.ImageDownloader;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FileInfoListEditAdapter extends BaseObservableListAdapter<FileInfo> {

	private static final String TAG = "FileInfoListEditAdapter";
	private static final boolean DEBUG = false;
	private static final int TYPE_FILE = 0;
	private static final int TYPE_FOLDER = 1;
	private static final int TYPE_MAX_COUNT = TYPE_FOLDER + 1;
	
	private final Context mContext;

	private final LayoutInflater mInflater;
	
	
	/**
	 * Reused by getCheckList: each call clears and refills this same instance, so a list obtained
	 * earlier changes with the next call.
	 */
	List<Integer> checkedList = new ArrayList<Integer>();

	private ImageDownloader imageDownloader = null;
	List<Integer> checkPosition;
	
	
	private SharedPreferencesUtil util ;

	public FileInfoListEditAdapter(Context paramContext) {
		super(paramContext);
		mContext = paramContext;
		imageDownloader = new ImageDownloader(mContext);
		mInflater = LayoutInflater.from(paramContext);
		checkPosition = new ArrayList<Integer>();
		util = new SharedPreferencesUtil(paramContext);
	}

	
	/**
	 * Returns file IDs in list order. For example, checked items with IDs 7 and 12 at positions 0
	 * and 3 give [7, 12]. An empty adapter, or one with nothing checked, gives an empty list.
	 */
	public List<Integer> getCheckList(){
		if (checkedList.size() > 0) {
			checkedList.clear();
		}
		
		for (FileInfo info : list) {  //按各项当前的勾选状态重新收集
			if (info.getIsCheck()) {
				checkedList.add(info.getFileID());  
			}
		}
		return checkedList;
	}

	/**
	 * Folder rows report type 1 and file rows type 0, so a recycled view always comes from the
	 * layout matching its new row.
	 */
	@Override
	public int getItemViewType(int position) {
		FileInfo info = list.get(position);
		return info.isFolder() ? TYPE_FOLDER : TYPE_FILE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
			case TYPE_FILE:
				convertView = mInflater.inflate(R.layout.disk_multlist_item,
						null);
				holder.ivFileIco = (ImageView) convertView
						.findViewById(R.id.file_ico);
				holder.tvFileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.tvFileTime = (TextView) convertView
						.findViewById(R.id.file_time);
				holder.tvFileSize = (TextView) convertView
						.findViewById(R.id.file_size);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.select_checkbox);
				holder.vPublic = convertView.findViewById(R.id.file_ico_public);
	
				break;

			case TYPE_FOLDER:
				convertView = mInflater.inflate(R.layout.disk_multfolder_item,
						null);
				holder.ivFileIco = (ImageView) convertView
						.findViewById(R.id.file_ico);
				holder.tvFileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_checkbox);
			
				holder.vPublic = convertView.findViewById(R.id.file_ico_public);

				break;
			}
			convertView.setTag(holder);
		} else {
			// 取出holder
			holder = (ViewHolder) convertView.getTag();
		}
		// The previous listener is removed before setChecked below. Otherwise restoring a recycled
		// row's state would fire the listener left from its earlier position and overwrite that
		// other item's flag.
		holder.checkBox.setOnCheckedChangeListener(null);

		FileInfo info = list.get(position);
		if (info != null) {
			String name = info.getFileName();
			String publicurl = info.getPublicUrl();
			holder.tvFileName.setText(name);
			if (publicurl.equals("")) {
				holder.vPublic.setVisibility(View.INVISIBLE);
			} else {
				holder.vPublic.setVisibility(View.VISIBLE);
			}
			if (!info.isFolder()) {
				holder.tvFileTime.setText(info.getCreateTime());
				
				long size = Long.valueOf(info.getFileSize());
				holder.tvFileSize.setText(StringUtil.formatSize(size));

				// This uses the same thumbnail rule as the main list. The five image types get a
				// downloaded thumbnail while the "thumb" setting is active, and any other type
				// gets an icon from ActivityUtil.
				boolean isShow = util.isActive("thumb",
						true);
				String imgType = info.getFileType().toLowerCase();
				if (isShow
						&& (imgType.equals("jpg") || imgType.equals("jpeg")
								|| imgType.equals("png")
								|| imgType.equals("bmp") || imgType
								.equals("gif"))) {
					String fileId = String.valueOf(info.getFileID());
					String createTime = info.getCreateTime();
					String action = "1";
					String fileType = info.getFileType().toLowerCase();
					String thumbUrl = QuareManager.getThumbUrl(fileId,
							createTime, action, fileType);
					imageDownloader.download(thumbUrl,
							holder.ivFileIco, R.drawable.file_img_defalut);
				} else {
					// 设置图标
					int res = ActivityUtil.loadFileType(info
							.getFileType());
					holder.ivFileIco.setImageResource(res);
				}
			}
			Boolean isCheck = info.getIsCheck();
			holder.checkBox.setChecked(isCheck);    //复用的视图需按数据恢复勾选状态
		}

		// Each toggle writes straight into the FileInfo at this row's position. That flag is what
		// getCheckList and later binds of this row read.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					list.get(position).setIsCheck(true);
					
				} else {
					list.get(position).setIsCheck(false);
				}
			}

		});
		return convertView;
	}

	/**
	 * Folder rows leave tvFileTime and tvFileSize unset; getView only uses them for files.
	 */
	class ViewHolder {
		public ImageView ivFileIco;
		public TextView tvFileName;
		public TextView tvFileTime;
		public TextView tvFileSize;
		public View vPublic;
		public CheckBox checkBox;

	}



}
