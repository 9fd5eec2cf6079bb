/*
 * Shows local files as list rows, each with a name, a creation time and a select button that only
 * non-folder rows show. Pressing the button records the row's position, gives the file a random
 * four-digit id and passes it to MyShareDiskActivity.serviceUpload. After that the row draws with
 * the pressed background. The adapter's context must therefore be a MyShareDiskActivity.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsanex.vdisk.MyShareDiskActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.DiskMessage;

import java.util.ArrayList;
import java.util.List;

public class DiskLocaFilelAdapter extends BaseObservableListAdapter<DiskMessage> {
	private static final String TAG = DiskLocaFilelAdapter.class.getSimpleName();
	private static final boolean DEBUG = false;

	private final LayoutInflater mInflater;
	private final Context mContext;
	private DiskMessage mSelectInfo;
	/**
	 * Positions whose button has been pressed; each position is added at most once, and nothing in
	 * this class removes one.
	 */
	List<Integer>  checkPosition = new ArrayList<Integer>();
	public DiskLocaFilelAdapter(Context context) {
		super(context);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A new row inflates the layout and caches its child views in a ViewHolder tag, while a
		// recycled row reads that tag back.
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

		DiskMessage info = list.get(position);
		if (info != null) {
                String name = info.getFileName();
          		holder.tvFileName.setText(name);
				holder.tvFileTime.setText(info.getCreateTime());
                if(info.isFolder()){
                    holder.btnFileSelect.setVisibility(View.GONE);
                }else{
                    holder.btnFileSelect.setVisibility(View.VISIBLE);
                }
                
               
			}
		
		// The background is reset on every bind because a recycled button may still show another
		// row's pressed state.
		holder.btnFileSelect.setTag(new Integer(position));
		boolean isMoving = checkPosition.contains(new Integer(position));	
		if(isMoving) {
			holder.btnFileSelect.setBackgroundResource(R.drawable.file_move_pressed);
		}else{
			holder.btnFileSelect.setBackgroundResource(R.drawable.btn_file_move_selector);
		}
		
	
		holder.tvFileName.setTag(info.getPublicUrl());
		final Button selectButton = holder.btnFileSelect;
		holder.btnFileSelect.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
					mSelectInfo = list.get(position);
					if(!checkPosition.contains(selectButton.getTag())){
						checkPosition.add((Integer)selectButton.getTag());
					}
					v.setBackgroundResource(R.drawable.file_move_pressed);
					
		    	       // Math.random() in [0,1) times 8999 plus 1000 rounds to 1000..9999; for
		    	       // example 0.5 gives 5499.5, which rounds to 5500.
		    	       int fakeFileId = (int) Math.round(Math.random()*8999+1000);//随机四位整数
		    	       mSelectInfo.setFileID(fakeFileId);
		    		   ((MyShareDiskActivity)mContext).serviceUpload(mSelectInfo);
					
				 
			}
		});
		return convertView;
	}

	class ViewHolder {
		public TextView tvFileName, tvFileTime;
		public Button btnFileSelect;
	}
}
