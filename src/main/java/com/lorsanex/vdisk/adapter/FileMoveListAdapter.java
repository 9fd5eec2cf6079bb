/*
 * Lists move destinations as rows showing name and create time, each with a select button.
 * Pressing a row's button gives it the pressed background and passes that item's file ID to
 * FileListActivity.moveFileInfo. The context must be that activity for the cast to succeed.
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

/**
 * 需要移动文件到哪里去:选择空间
 *
 */
public class FileMoveListAdapter extends BaseObservableListAdapter<FileInfo>{
	
	private final LayoutInflater mInflater;

	private static final String TAG = "FileMoveListAdapter";
	private static final boolean DEBUG = false;
	private final Context mContext;

	/**
	 * Set on each select click to the item at the clicked position.
	 */
	private FileInfo mSelectInfo;
	
	public FileMoveListAdapter(Context paramContext) {
		super(paramContext);
		mContext = paramContext;
		mInflater = LayoutInflater.from(mContext);
	}

	class ViewHolder {
	      public TextView tvFileName;
	      public TextView tvFileTime;
	      public Button btnFileSelect;
	}
	
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.file_list_item_move, null);
		 
			holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
			holder.tvFileTime = (TextView) convertView.findViewById(R.id.file_time);
			holder.btnFileSelect = (Button) convertView.findViewById(R.id.btn_file_select);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		FileInfo info = list.get(position);
		// A null entry leaves the recycled row's old name and time in place, though its button is
		// still reset and rebound below.
		if (info != null) {
		      String name = info.getFileName();
			 holder.tvFileName.setText(name);
		     holder.tvFileTime.setText(info.getCreateTime());
		}
		 // A recycled view may still show another row's pressed button.
		 holder.btnFileSelect.setBackgroundResource(R.drawable.file_transfer_normal);
		 
		 // The listener is replaced on every bind. A recycled row therefore sends the ID of its
		 // current position, not the one it showed before.
		 holder.btnFileSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectInfo = list.get(position);
					v.setBackgroundResource(R.drawable.file_transfer_pressed);
					((FileListActivity)mContext).moveFileInfo(mSelectInfo.getFileID());
				}
			});
		return convertView;
	}

}
