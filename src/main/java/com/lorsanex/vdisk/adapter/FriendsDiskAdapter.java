/*
 * Lists the files and folders a friend shares, with separate file and folder layouts.
 * getItemViewType picks the layout from isFolder, so the two kinds of row views are never recycled
 * into each other. File rows show a type icon and a formatted size. Folder rows show the sharing
 * user's name instead. The expand icon appears only on files, and tapping it passes the item to
 * FriendShareDiskActivity.serviceDownload.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanex.vdisk.FriendShareDiskActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.StringUtil;

/**
 * 好友共享我的磁盘文件列表相配器
 * 
 */
public class FriendsDiskAdapter extends BaseObservableListAdapter<DiskMessage> {
	private static final String TAG = "FriendsDiskAdapter";
	private static final boolean DEBUG = false;
	private final Context mContext;
	private final LayoutInflater mInflater;
	private DiskMessage mSelectInfo;
	private static final int TYPE_MAX_COUNT = 2;
	private static final int TYPE_FILE = 0;
	private static final int TYPE_FOLDER = 1;


	public FriendsDiskAdapter(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemViewType(int position) {
		DiskMessage info = list.get(position);
		// Must agree with getViewTypeCount: the values 0 and 1 index the two recycle pools, so a
		// folder row never receives a file layout.
		return info.isFolder() ? TYPE_FOLDER : TYPE_FILE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
				case TYPE_FILE:
					// Both layouts expose the same view IDs, so the holder has the same fields
					// either way and the later binding code needs no type check.
					convertView = mInflater.inflate(R.layout.friends_listfile_item, null);
					holder.ivFileIco = (ImageView) convertView.findViewById(R.id.file_ico);
					holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
					holder.tvFileTime = (TextView) convertView.findViewById(R.id.file_time);
					holder.tvAuthor = (TextView) convertView.findViewById(R.id.file_author);
					holder.ivExpand = (ImageView) convertView.findViewById(R.id.btn_file_expand);
					holder.vPublic = convertView.findViewById(R.id.file_ico_public);
					break;
				case TYPE_FOLDER:
					convertView = mInflater.inflate(R.layout.friends_listfolder_item, null);
					holder.ivFileIco = (ImageView) convertView.findViewById(R.id.file_ico);
					holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
					holder.tvFileTime = (TextView) convertView.findViewById(R.id.file_time);
					holder.tvAuthor = (TextView) convertView.findViewById(R.id.file_author);
					holder.ivExpand = (ImageView) convertView.findViewById(R.id.btn_file_expand);
					holder.vPublic = convertView.findViewById(R.id.file_ico_public);
					break;

				default:
					break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DiskMessage info = list.get(position);
		if (info != null) {
			String name = info.getFileName();
			String time = info.getCreateTime();
			holder.tvFileName.setText(name);
			holder.tvFileTime.setText(time);
			// A status of 30 hides the public mark; every other status shows it.
			if(info.getStatus() == 30){
				holder.vPublic.setVisibility(View.GONE);
			}else{
				holder.vPublic.setVisibility(View.VISIBLE);
			}
			if(!info.isFolder()){
				// For files tvAuthor holds the formatted size rather than an author, e.g. a size
				// string of "2048" goes through StringUtil.formatSize.
				holder.ivFileIco.setImageResource(ActivityUtil.loadFileType(info.getFileType()));
				try {
					// A size string that is not a number leaves the text view empty.
					String fileSize = info.getFileSize();
					long size = Long.valueOf(fileSize);
					holder.tvAuthor.setText(StringUtil.formatSize(size));
				} catch (NumberFormatException e) {
					holder.tvAuthor.setText("");
				}
				//判断文件扩展名按钮显示
				holder.ivExpand.setVisibility(View.VISIBLE);
			}else{
				// Folders reuse tvAuthor for the sharing user's name and get a fixed folder icon.
				holder.tvAuthor.setText(info.getUserName());
				holder.ivFileIco.setImageResource(R.drawable.ic_type_file);
				// Hiding the expand icon on folders means only files can start a download.
				holder.ivExpand.setVisibility(View.GONE);
			}
		}


		// A new listener is set on every bind, so a recycled view always downloads the row it
		// currently shows.
		holder.ivExpand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectInfo = list.get(position);
				((FriendShareDiskActivity)mContext).serviceDownload(mSelectInfo);
			}
		});
		return convertView;
	}

	class ViewHolder {
		/** 文件名-文件夹名 **/
		public TextView tvFileName;
		/** 文件创建时间 **/
		public TextView tvFileTime;
		/** 文件共享用户 **/
		public TextView tvAuthor;
		/** 文件icon **/
		public ImageView ivFileIco;
		/** 文件扩展按钮 **/
		public ImageView ivExpand;
		/**公开标志**/
		public View vPublic;
	}
}
