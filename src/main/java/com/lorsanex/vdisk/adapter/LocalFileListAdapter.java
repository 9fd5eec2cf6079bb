/*
 * Shows local files and folders for upload from FileListActivity. The select button is shown for
 * folders and for files whose isShow flag is set. A tapped file gets a random ID and goes to
 * serviceUpload. A tapped folder must first pass depth and file-count limits before
 * createMultiFolder runs on its path. As in the other list adapters, checkPosition keeps tapped
 * positions so recycled rows keep their pressed background.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsanex.vdisk.FileListActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户本地文件适配adapter
 * 
 */

public class LocalFileListAdapter extends BaseObservableListAdapter<FileInfo> {

    private static final String TAG = "LocalFileListAdapter";
	private static final boolean DEBUG = false;
	private final Context mContext;
	private final LayoutInflater mInflater;
	private FileInfo mSelectInfo;

    /**
     * Tapped positions that passed the checks; getView reads it to choose the pressed or normal
     * background, and nothing removes entries.
     */
    List<Integer> checkPosition = new ArrayList<Integer>();
	public LocalFileListAdapter(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.file_list_item_local, null);
			holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.tvFileTime = (TextView) convertView.findViewById(R.id.file_time);
			holder.btnFileSelect = (Button) convertView.findViewById(R.id.btn_file_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileInfo info = list.get(position);
		if (info != null) {
			String name = info.getFileName();
			holder.tvFileName.setText(name);
			holder.tvFileTime.setText(info.getCreateTime());
			//判断文件夹扩展名按钮显示
			if(info.isFolder() || info.getIsShow()){
				holder.btnFileSelect.setVisibility(View.VISIBLE);
			}else{
				holder.btnFileSelect.setVisibility(View.GONE);
			}
		}
		//点击选择按钮
		holder.btnFileSelect.setTag(new Integer(position));
		
        boolean isMoving = false;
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
				// Folder uploads are checked before anything is marked or created; the three
				// values are computed from the folder's public URL and the activity's current
				// level.
				if (mSelectInfo.isFolder()) {
				    int fileLevel = FileUtil.checkFileLevel(mSelectInfo.getPublicUrl(), 1);
				    int totalLevel = ((FileListActivity) mContext).countFolderLevel(fileLevel);
				    int fileCount = FileUtil.countFile(mSelectInfo.getPublicUrl());
				    // 检查文件夹层级和文件个数是否超限
				    if (mSelectInfo.isFolder() && fileLevel > 3) {
				        ((FileListActivity) mContext).showToast("上传的文件夹超过三层，请调整文件夹结构！");
				    } else if (totalLevel > 3) {
				        ((FileListActivity) mContext).showToast("对不起，该级目录已达到三层，不能再上传子目录啦，到我的云盘下上传吧");
				    } else if (fileCount > 100) {
				        ((FileListActivity) mContext).showToast("对不起，您上传的文件个数超过100个，请调整后再传！");
				    } else {
				        // Marking happens only after all limits pass, so a rejected folder keeps
				        // its normal button background.
				        if (!checkPosition.contains(selectButton.getTag())) {
				            checkPosition.add(((Integer) selectButton.getTag()));
				        }
				        v.setBackgroundResource(R.drawable.file_move_pressed);
				        // An exception from createMultiFolder is printed but does not undo the
				        // pressed mark set just above.
				        try {
				            ((FileListActivity) mContext).createMultiFolder(mSelectInfo.getPublicUrl());
				        } catch (Exception e) {
				            e.printStackTrace();
				        }
				    }
				}else{
					if (!checkPosition.contains(selectButton.getTag())) {
		                checkPosition.add(((Integer) selectButton.getTag()));
		            }
					v.setBackgroundResource(R.drawable.file_move_pressed);
					//虚假的fileID
					int fakeFileId = (int) Math.round(Math.random() * 8999 + 1000);
					mSelectInfo.setFileID(fakeFileId);
					((FileListActivity)mContext).serviceUpload(mSelectInfo,1);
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
		/** 选择按钮 **/
		public Button btnFileSelect;
	}

}
