/*
 * Backs the main file list: each FileInfo in the inherited list becomes a file row or a folder
 * row, and each row's checkbox and expand buttons are wired back to the hosting FileListActivity.
 * The checkbox hands the item to the activity and switches it to EDIT mode. The expand button
 * opens a MyPopWindow whose buttons delete, rename, toggle public sharing, share, move or download
 * the selected item. Every action reads the shared mSelectInfo field, which each click overwrites
 * with the item at the clicked position. Popup and dialog callbacks therefore act on the most
 * recently clicked row. The context must be a FileListActivity, since it is cast to Activity and
 * to FileListActivity throughout.
 */
package com.lorsanex.vdisk.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanex.vdisk.FileListActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.action.EditTextWatcherListener;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.ImageDownloader;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.view.ItemPopWindow;

public class FileInfoListAdapter extends BaseObservableListAdapter<FileInfo> {

	private static final String TAG = "FileInfoListAdapter";
	private static final boolean DEBUG = false;
	private static final int TYPE_FILE = 0;
	private static final int TYPE_FOLDER = 1;
	/**
	 * ListView needs every value from getItemViewType to lie in 0..getViewTypeCount()-1. With
	 * types 0 and 1 the count is 2, so adding a third row type means raising this bound.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_FOLDER + 1;
	
	private final Context mContext;

	private final LayoutInflater mInflater;

	/**
	 * Holds the item from the last checkbox or expand click. The popup and its dialogs read it
	 * when a button or OK is pressed, not when they open.
	 */
	private FileInfo mSelectInfo;
	private ImageDownloader imageDownloader = null;
	
	private int screenHeight;

	public FileInfoListAdapter(Context paramContext) {
		super(paramContext);
		mContext = paramContext;
		// An exception while building the ImageDownloader leaves it null. getView then skips
		// thumbnail loading for image files instead of the adapter failing to construct.
		try{
			this.imageDownloader = new ImageDownloader(mContext);
		}catch(Exception ex){
			this.imageDownloader = null;
		}
		
		this.mInflater = LayoutInflater.from(paramContext);
		
		// The context is cast to Activity here, so constructing this adapter with a non-Activity
		// context throws ClassCastException.
		this.screenHeight = ((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getHeight() / 20;
		util = new SharedPreferencesUtil(paramContext);
	}
	
	

	/**
	 * Folders report type 1 and files type 0, so the convertView ListView hands back was always
	 * inflated from the same layout as the row it is reused for.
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
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		
		int type = getItemViewType(position);
		ViewHolder holder = null;
		// Only a freshly inflated row looks up its child views. The holder is stored as the view's
		// tag, so recycled rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			
			switch (type) {
			case TYPE_FILE:
				convertView = mInflater.inflate(R.layout.disk_listfile_item, null);
				holder.ivFileIco = (ImageView) convertView.findViewById(R.id.file_ico);
				holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.tvFileTime = (TextView) convertView.findViewById(R.id.file_time);
				holder.tvFileSize = (TextView) convertView.findViewById(R.id.file_size);
				holder.ivExpand = (ImageView) convertView.findViewById(R.id.btn_file_expand);
				holder.vPublic = convertView.findViewById(R.id.file_ico_public);
				holder.cbSelect = (ImageView) convertView.findViewById(R.id.file_checkbox);
				break;
				
			case TYPE_FOLDER:
				convertView = mInflater.inflate(R.layout.disk_listfolder_item, null);
				holder.ivFileIco = (ImageView) convertView.findViewById(R.id.file_ico);
				holder.tvFileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.ivExpand = (ImageView) convertView.findViewById(R.id.btn_file_expand);
				holder.vPublic = convertView.findViewById(R.id.file_ico_public);
				holder.cbSelect = (ImageView) convertView.findViewById(R.id.file_checkbox);
				break;
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		FileInfo info = list.get(position);
		if (info != null) {
		      String name = info.getFileName();
		      String publicurl = info.getPublicUrl();
			 holder.tvFileName.setText(name);
			 // An empty public URL marks a private item. INVISIBLE rather than GONE keeps the
			 // marker's space, so row content does not shift between public and private items.
			 if(publicurl.equals("")){
				 holder.vPublic.setVisibility(View.INVISIBLE);
			 }else{
				 holder.vPublic.setVisibility(View.VISIBLE);
			 }
		     // Only file rows set time, size and icon. A folder row shows just its name and
		     // marker, and keeps the icon from its own layout.
		     if (!info.isFolder()) {
		    	 holder.tvFileTime.setText(info.getCreateTime());
		    	 try{
		    		// A size that does not parse as a long leaves the size text empty.
		    		long size = Long.valueOf(info.getFileSize());
			    	holder.tvFileSize.setText(StringUtil.formatSize(size));
		    	 }catch(NumberFormatException ex){
		    		holder.tvFileSize.setText("");
		    	 }
		    	
		    	 // When util reports the "thumb" setting active and the lower-cased type is jpg,
		    	 // jpeg, png, bmp or gif, the icon is downloaded from the URL QuareManager builds
		    	 // from the file ID, create time, action "1" and type. Every other file gets a
		    	 // bundled icon chosen by ActivityUtil.loadFileType.
		    	 boolean isShow = util.isActive("thumb", true);
		    	 String imgType = info.getFileType().toLowerCase();
				if(isShow && (imgType.equals("jpg") || imgType.equals("jpeg") || imgType.equals("png") || imgType.equals("bmp") || imgType.equals("gif")) ){
					String fileId = String.valueOf(info.getFileID());
					String createTime = info.getCreateTime();
					String action = "1";
					String fileType = info.getFileType().toLowerCase();
					String thumbUrl= QuareManager.getThumbUrl(fileId, createTime, action, fileType);
					if(this.imageDownloader != null){
						imageDownloader.download(thumbUrl, holder.ivFileIco, R.drawable.file_img_defalut);
					}
				}else{
					 //设置图标
			    	 int res = ActivityUtil.loadFileType(info.getFileType());
			    	 holder.ivFileIco.setImageResource(res);
				}
		     }
		}
		
		 // Both listeners are replaced on every bind. A recycled row's buttons therefore use the
		 // position captured in this call, not the row the view showed before.
		 holder.cbSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSelectInfo = list.get(position);
					((FileListActivity)mContext).changeToSelect(mSelectInfo, position);
					((FileListActivity)mContext).changeMode(FileListActivity.MODE.EDIT);
				}
			});
		 
		 holder.ivExpand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	 mSelectInfo = list.get(position);
			    	 
			    	 WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
				     int width = wm.getDefaultDisplay().getWidth();
					 
					 int item_layout = 0;
					 // A private item (empty public URL) gets the popup layout offering to make it
					 // public, and a public item gets the one that withdraws it. publicAction
					 // makes the same test to decide which way to go.
					 if(mSelectInfo.getPublicUrl().equals("")){
						 //公开
						 item_layout = R.layout.item_popwindow_public;
					 }else{
						 //不公开
						 item_layout = R.layout.item_popwindow_private; 
					 }
			    	 
					 // Only one popup is kept at a time. A new expand click dismisses any popup
					 // still showing before myPopWindow is replaced.
					 if(myPopWindow != null){
						 myPopWindow.dismiss();
					 }
					 
					 View view = mInflater.inflate(R.layout.item_popwindow_public, null);
					 // measure(0, 0) passes unspecified specs, so the inflated layout reports its
					 // natural width. The x offset (width - pop_width) / 2 centres the popup on
					 // the display; for example, a 720-pixel display and a 300-pixel popup give
					 // 210.
					 view.measure(0, 0);
					 int pop_width = view.getMeasuredWidth();
					 myPopWindow = new MyPopWindow(v, item_layout);
					 myPopWindow.showLikeQuickAction(((width-pop_width)/2), 0);
					
				}
			});
		  
		return convertView;
	}



	/**
	 * Caches one row's child views. The folder layout leaves tvFileTime and tvFileSize unset, and
	 * getView only touches them for files.
	 */
	class ViewHolder {
	      public ImageView ivFileIco;
	      public TextView tvFileName;
	      public TextView tvFileTime;
	      public TextView tvFileSize;
	      public ImageView ivExpand;
	      public View  vPublic;
		  public ImageView	cbSelect;
	}

	/**
	 * 产生气泡式的PopupWindow
	 */
	private class MyPopWindow extends ItemPopWindow {
		
		public MyPopWindow(View anchor, int layoutId) {
			super(anchor, layoutId, 1);
		}

		@Override
		public void onClick(View v) {
			// The superclass handler runs first. The clicked view is then cast to Button, so every
			// clickable view in the popup layouts must be a Button. It is dispatched by id, and an
			// id matching no branch does nothing further.
			super.onClick(v);
			Button btn = (Button)v;
			if(btn.getId() == R.id.btn_file_delete){
				deleteAction();
				
			}else if(btn.getId() == R.id.btn_file_rename){
				renameAction();
				
			}else if(btn.getId() == R.id.btn_file_public){
				publicAction();
				
			}else if (btn.getId() == R.id.btn_file_share) {
				((FileListActivity)mContext).shareFileInfo(mSelectInfo);
				
			}else if(btn.getId() == R.id.btn_file_move){
				((FileListActivity)mContext).setmMoveFile(mSelectInfo);
				((FileListActivity)mContext).changeMode(FileListActivity.MODE.MOVE);
				
			}else if(btn.getId() == R.id.btn_file_download){
				((FileListActivity)mContext).serviceDownload(mSelectInfo);
				
			}
        }
		
		
		


		/**
		 * Deletion is requested only from the positive button. The negative button has no listener
		 * and just closes the dialog.
		 */
		public void deleteAction() {
			 Dialog dg = new AlertDialog.Builder(mContext)
						.setTitle(mContext.getString(R.string.file_delete_tip))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(mContext.getString(R.string.file_delete_tip_content))
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((FileListActivity)mContext).deleteFileInfo(mSelectInfo);
							}
						})
					    .setNegativeButton("取消", null)
					    .create();

			 dg.show();
		}


		


		public void renameAction() {	 
				final EditText textView = new EditText(mContext);

				if(!mSelectInfo.isFolder()) {
					//不是文件夹，需要默认缺省名称
				    String name = mSelectInfo.getFileName();
				    String type = mSelectInfo.getFileType();
				    // For files, the extension is hidden while editing only when the lower-cased
				    // text after the last '.' equals the stored type. "Photo.jpg" with type "jpg"
				    // shows "Photo", while "notes.txt" with type "pdf" shows the full name.
				    String filetype = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
				    // The !name.equals(type) test guards names with no dot. There lastIndexOf
				    // gives -1, so filetype is the whole name lower-cased. A name "jpg" with type
				    // "jpg" would otherwise be cut with substring(0, -1) and throw.
				    final boolean cut = filetype.equals(type) && !name.equals(type);
					if (cut) {
						name = name.substring(0, name.lastIndexOf("."));
					}
					textView.setText(name);
					textView.addTextChangedListener(new EditTextWatcherListener(textView));
					
					Dialog dg = new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.file_rename_tip))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(textView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The entered text is trimmed. The request carries a new FileInfo
							// holding every field of mSelectInfo except the name, so the list's
							// own entry is not changed here.
							String filename = textView.getText().toString().trim();
							FileInfo newFileInfo = new FileInfo();
							newFileInfo.setFolderLevel(mSelectInfo.getFolderLevel());
							newFileInfo.setFileID(mSelectInfo.getFileID());
							newFileInfo.setIsFolder(mSelectInfo.isFolder());
							newFileInfo.setParentID(mSelectInfo.getParentID());
							newFileInfo.setCreateTime(mSelectInfo.getCreateTime());
							newFileInfo.setPublicUrl(mSelectInfo.getPublicUrl());
							newFileInfo.setFileType(mSelectInfo.getFileType());
							newFileInfo.setFileSize(mSelectInfo.getFileSize());
							if(!cut){
								newFileInfo.setFileName(filename);
							}else{
								// Adds the cut type back: "Photo" with type "jpg" becomes "Photo.jpg".
								// A name whose type was not cut is sent as typed.
								newFileInfo.setFileName(filename + '.' + mSelectInfo.getFileType());
							}
							newFileInfo.setAccessPwd(mSelectInfo.getAccessPwd());
							newFileInfo.setStoreFile(mSelectInfo.getStoreFile());
							((FileListActivity)mContext).renameFileInfo(newFileInfo);
						}
					})
				    .setNegativeButton("取消", null)
				    .create();

					dg.show();

				}else {
					//是文件夹, 带入原名称
					textView.setText(mSelectInfo.getFileName());
					textView.addTextChangedListener(new EditTextWatcherListener(textView));
					
					Dialog dg = new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.file_rename_tip))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(textView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Folders get no extension handling: the full name is offered for
								// editing and sent back trimmed.
								String foldername = textView.getText().toString().trim();
								FileInfo newFileInfo = new FileInfo();
								newFileInfo.setFolderLevel(mSelectInfo.getFolderLevel());
								newFileInfo.setFileID(mSelectInfo.getFileID());
								newFileInfo.setIsFolder(mSelectInfo.isFolder());
								newFileInfo.setParentID(mSelectInfo.getParentID());
								newFileInfo.setCreateTime(mSelectInfo.getCreateTime());
								newFileInfo.setPublicUrl(mSelectInfo.getPublicUrl());
								newFileInfo.setFileType(mSelectInfo.getFileType());
								newFileInfo.setFileSize(mSelectInfo.getFileSize());
								newFileInfo.setFileName(foldername);
								newFileInfo.setAccessPwd(mSelectInfo.getAccessPwd());
								newFileInfo.setStoreFile(mSelectInfo.getStoreFile());
								((FileListActivity)mContext).renameFileInfo(newFileInfo);
								
							}
					})
				    .setNegativeButton("取消", null)
				    .create();

					dg.show();
				}
			}



		public void openAction() {
			((FileListActivity)mContext).fillInitData(mSelectInfo.getFileID());
		}


		public void publicAction() {
			 	// Builds the same field-by-field copy as rename. The password and public flag
			 	// travel with an object separate from the list entry.
			 	final FileInfo newFileInfo = new FileInfo();
				newFileInfo.setFolderLevel(mSelectInfo.getFolderLevel());
				newFileInfo.setFileID(mSelectInfo.getFileID());
				newFileInfo.setIsFolder(mSelectInfo.isFolder());
				newFileInfo.setParentID(mSelectInfo.getParentID());
				newFileInfo.setCreateTime(mSelectInfo.getCreateTime());
				newFileInfo.setPublicUrl(mSelectInfo.getPublicUrl());
				newFileInfo.setFileType(mSelectInfo.getFileType());
				newFileInfo.setFileSize(mSelectInfo.getFileSize());
				newFileInfo.setFileName(mSelectInfo.getFileName());
				newFileInfo.setAccessPwd(mSelectInfo.getAccessPwd());
				newFileInfo.setStoreFile(mSelectInfo.getStoreFile());
				
				// Making an item public asks for an access password, which may be left empty and
				// is taken without trimming, and sends it with true. Withdrawing shows no dialog,
				// clears the password and sends false.
				if(mSelectInfo.getPublicUrl().equals("")){
					//公开
					final EditText textView = new EditText(mContext);
					textView.setText("");
					
					Dialog dg = new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.file_public_tip))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(mContext.getString(R.string.file_public_tip_content))
					.setView(textView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							newFileInfo.setAccessPwd(textView.getText().toString());
							((FileListActivity)mContext).publicFileInfo(newFileInfo, true);
						}
					})
					.setNegativeButton("取消", null)
					.create();
					dg.show();
				}else{
					//取消公开
					newFileInfo.setAccessPwd("");
					((FileListActivity)mContext).publicFileInfo(newFileInfo, false);
				}
			}
	}



	/**
	 * The popup currently tied to this adapter, or null before the first expand click.
	 */
	private MyPopWindow myPopWindow ;
	/**
	 * Assigned in the constructor and read in getView for the thumbnail setting.
	 */
	private SharedPreferencesUtil util ;


}
