/*
 * Runs the file-browser screen for the user's cloud disk. It shows one cloud folder at a time from
 * a local store (InfoHelper) and switches among four list modes held in mMode: browse,
 * multi-select edit, choose a move target, and choose a local SD-card file to upload. Each server
 * operation runs in its own AsyncTask through the app's QuareManager. On success a task updates
 * the local store and then refills the list from it. HomeTask replaces the whole local copy with
 * the server's file list. While it runs, mIsRefreshTime blocks mode changes and the
 * content-provider observer's refills.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.api.sns.UMSnsService;
import com.lorsanex.vdisk.action.EditTextWatcherListener;
import com.lorsanex.vdisk.action.TabChanger;
import com.lorsanex.vdisk.adapter.FileInfoListAdapter;
import com.lorsanex.vdisk.adapter.FileInfoListEditAdapter;
import com.lorsanex.vdisk.adapter.FileMoveListAdapter;
import com.lorsanex.vdisk.adapter.LocalFileListAdapter;
import com.lorsanex.vdisk.constant.AppAction;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.exception.NoSdException;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.model.FileMessage;
import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.DialogFactory;
import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.view.ItemPopWindow;
import com.lorsanex.vdisk.view.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;

public class FileListActivity extends BaseActivity implements TabChanger {
	private static final String TAG = FileListActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Browse-mode list; pulling it down calls refreshData. Row 0 is not a file, so row n shows
	 * mDataList entry n-1.
	 */
	private PullToRefreshListView mListView;
	/**
	 * Shared by MOVE and UPLOAD modes; fillFolderData and fillLocalData each give it a new
	 * adapter, so its rows mean either cloud folders or local paths depending on mMode.
	 */
	private ListView mMoveListView;
	private ListView mEditListView;
	private Button mCreateFolder;
	private Button mUploadbtn;
	/**
	 * Created once in onCreate and refilled in place; the edit, move and local adapters are
	 * instead recreated on every fill.
	 */
	private FileInfoListAdapter mAdapter = null;
	private FileInfoListEditAdapter mEditAdapter = null;
	private FileMoveListAdapter mFolderAdapter = null;
	private LocalFileListAdapter mLocalAdapter = null;
	/**
	 * Placeholder inflated in setUpViews and set as the browse list's empty view, so it shows when
	 * the folder has no entries.
	 */
	private RelativeLayout mTempView;
	/**
	 * One dialog is shared by every task. Each task's onPreExecute replaces its message and its
	 * cancel listener, so cancelling the dialog cancels only the most recently started task.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Kept so refreshData and the Back key can cancel a running refresh before starting another or
	 * leaving.
	 */
	private HomeTask mHomeTask;
	/**
	 * Set inside HomeTask's background work and cleared when it finishes or is cancelled. While it
	 * is true, changeMode does nothing and the observer skips refilling.
	 */
	private boolean mIsRefreshTime;
	private int mNowFolderId;// 当前文件夹ID
	private int mTopFolderId;// 根目录ID
	/**
	 * Set by shareFileInfo. When it is non-null, FilePublicTask opens the share window after it
	 * makes the file public; FilePublicTask then sets it back to null.
	 */
	private FileInfo mShareFile;
	/**
	 * Must be set through setmMoveFile before entering MOVE mode, because fillFolderData,
	 * moveFileInfo and FileMoveTask all dereference it.
	 */
	private FileInfo mMoveFile;
	/**
	 * The row that opened edit mode, stored by changeToSelect; fillEditData pre-checks only the
	 * entry with the same file ID.
	 */
	private FileInfo mMultiSelectInfo;
	/**
	 * Direction flag shared by publicFileInfo and both public tasks: true makes files public,
	 * false makes them private.
	 */
	private boolean mIsSetPublic;
	/**
	 * Folders actually shown in move mode, with the file being moved left out; mMoveListView
	 * positions index directly into this list.
	 */
	private Group<FileInfo> mFilterFolderList;
	/**
	 * Unfiltered folder children of the folder being viewed in move mode. Its first entry's parent
	 * ID tells the Back handlers which folder is open.
	 */
	private ArrayList<FileInfo> mFolderList;
	/**
	 * Children of mNowFolderId as read from the local store. formatUrl, the item click and the
	 * Back handlers all read it, so it must match what mListView shows.
	 */
	private ArrayList<FileInfo> mDataList;
	private int mNowMoveFolderId;// 转移模式下当前文件夹ID
	public RelativeLayout fileView;
	/**
	 * At most one share window is shown; an earlier one is dismissed before a new one is built.
	 */
	private SharePopWindow sharePopWindow;
	private Context mContext;
	/**
	 * Text posted to social services. It holds the share prefix string, the public URL and, if
	 * set, the access code.
	 */
	private String mSharestr = "";
	/**
	 * Body text for SMS and e-mail sharing, built at the same points as mSharestr.
	 */
	private String mShareSms = "";
	/**
	 * Access password typed in the batch-public dialog and sent by FileBatchPublicTask.
	 */
	private String mSharePass = "";
	/**
	 * Becomes true after the first successful login by WeiboLoginTask, so later shares from the
	 * window go straight to WeiboSendTask.
	 */
	private boolean mIsWeiboLogined;
	/**
	 * Buffer that getDirJson appends to as it recurses; createMultiFolder empties it before each
	 * build so an earlier tree is not carried over.
	 */
	private StringBuilder dirStructs = new StringBuilder();

	/**
	 * VDISK browses cloud folders, EDIT multi-selects them, MOVE picks a destination folder,
	 * UPLOAD browses the SD card.
	 */
	public static enum MODE {
		VDISK, EDIT, MOVE, UPLOAD
	}

	private MODE mMode = MODE.VDISK;

	/**
	 * SD-card root found when UPLOAD mode starts. Local listings at this path get no "home" or
	 * "up" rows, and Back at this path leaves upload mode.
	 */
	private String rootSdcardPath;
	/**
	 * Parent of the local directory listed last, set by getLocalFileDir; Back in upload mode goes
	 * here.
	 */
	private String parentSdcardPath;
	/**
	 * Local directory listed last; compared with rootSdcardPath to decide what Back does in upload
	 * mode.
	 */
	private String mNowLocalPath;
	private List<FileInfo> mLocalfileList = null;

	/**
	 * Views must exist before setUpListeners attaches handlers, and the adapter must exist before
	 * changeMode(VDISK) fills it. On a fresh instance mTopFolderId is 0, so the root folder ID is
	 * read from the local store and browsing starts there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setUpViews();
		setUpListeners();
		mAdapter = new FileInfoListAdapter(mContext);
		mListView.setAdapter(mAdapter);
		if (mTopFolderId == 0) {
			mTopFolderId = InfoHelper.getTopFileId(mContext);
			mNowFolderId = mTopFolderId;
		}
		changeMode(MODE.VDISK);

		App app = (App) mContext.getApplicationContext();
		// Remote transfer service from the application object; it may be null, so every use of it
		// below checks first.
		mTransferService = app.getTransferService();
		// 注册content provider的observer
		resolver = getContentResolver();
		uri = Uri
				.parse("content://com.lorsanex.vdisk.fileinfo.provider/fileinfo");
		mOb = new FileInfoObserver(new Handler());
		// Passing true also reports changes to URIs below this one, so any change to file records
		// triggers FileInfoObserver.onChange.
		resolver.registerContentObserver(uri, true, mOb);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refilled from the local store on each resume, so records changed elsewhere while paused
		// show up.
		fillInitData(mNowFolderId);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// The observer is removed before the activity goes, otherwise it would keep refilling a
		// destroyed screen.
		resolver.unregisterContentObserver(mOb);
		super.onDestroy();
	}

	/**
	 * Starts a full server reload. Any running HomeTask is cancelled first so two reloads never
	 * write the local store together; the move and edit lists are hidden because HomeTask refills
	 * only the browse list.
	 */
	private void refreshData() {
		if (mAdapter != null) {
			if (mAdapter.getCount() > 0) {
				mAdapter.clear();
			}
		}
		mMoveListView.setVisibility(View.GONE);
		mEditListView.setVisibility(View.GONE);

		if (mHomeTask != null
				&& mHomeTask.getStatus() == AsyncTask.Status.RUNNING) {
			mHomeTask.cancel(true);
		}
		mHomeTask = new HomeTask();
		mHomeTask.execute();
	}

	// 填充文件夹列表数据
	public synchronized void fillInitData(int folderId) {
		// Reads only the local store, never the network. The list is refilled in every mode, but
		// the title, back button and create button change only in VDISK mode.
		mNowFolderId = folderId;
		ArrayList<FileInfo> fileArrayList;
		fileArrayList = InfoHelper.getFileListInfo(mContext, folderId);
		if (mDataList != null) {
			if (mDataList.size() > 0) {
				mDataList.clear();
			}
		}
		mDataList = fileArrayList;
		Group<FileInfo> fileList = new Group<FileInfo>();
		if (mDataList != null) {
			for (FileInfo info : mDataList) {
				fileList.add(info);
			}
		}
		if (mAdapter != null) {
			if (mAdapter.getCount() > 0) {
				mAdapter.clear();
			}
		}
		mAdapter.addAll(fileList);
		if (mMode == MODE.VDISK) {
			mAdapter.notifyDataSetChanged();
			mListView.setVisibility(View.VISIBLE);
			int parentID;
			// Every child of a folder carries that folder's ID as its parent, so the first child's
			// parent ID is the folder itself. An empty folder falls back to mNowFolderId, which is
			// the same value.
			if (mDataList != null && mDataList.size() > 0) {
				parentID = mDataList.get(0).getParentID();
			} else {
				parentID = mNowFolderId;
			}
			// The back button is hidden only at the root, the one folder the list can't leave by
			// going up.
			if (mNowFolderId == mTopFolderId) {
				baseView.ibBack.setVisibility(View.INVISIBLE);
			} else {
				baseView.ibBack.setVisibility(View.VISIBLE);
			}
			FileInfo info;
			try {
				// If the lookup fails, the method returns early and the title keeps whatever text
				// it had.
				info = InfoHelper.getFileInfo(mContext, parentID);
			} catch (SQLiteException e) {
				return;
			}
			String title;
			if (info != null) {
				title = info.getFileName();
				// Folders at level 3 or deeper can't get subfolders, so the create button is made
				// unclickable and shown in its pressed image. For example, a folder with level 2
				// still allows creating one.
				if (info.getFolderLevel() >= 3) {
					mCreateFolder.setClickable(false);
					mCreateFolder
							.setBackgroundResource(R.drawable.btn_file_createfolede_press);
				} else {
					mCreateFolder.setClickable(true);
					mCreateFolder
							.setBackgroundResource(R.drawable.btn_file_createfolder_selector);
				}
			} else {
				title = getString(R.string.file_list_default_title);
			}
			setTitleBar(title);
		}

	}

	/**
	 * Lists the subfolders of folderId as move targets, starting from 0 when MOVE mode begins. A
	 * failed or empty query returns without changing anything, so the earlier list stays on
	 * screen.
	 */
	public void fillFolderData(int folderId) {
		mNowMoveFolderId = folderId;
		ArrayList<FileInfo> fileArrayList;
		try {
			fileArrayList = InfoHelper.getFolderListInfo(mContext, folderId);
		} catch (SQLiteException e) {
			return;
		}

		if (fileArrayList != null && fileArrayList.size() != 0) {
			if (mFolderList != null) {
				if (mFolderList.size() > 0) {
					mFolderList.clear();
				}
			}
			mFolderList = fileArrayList;
			if (mFilterFolderList != null) {
				if (mFilterFolderList.size() > 0) {
					mFilterFolderList.clear();
				}
			}
			mFilterFolderList = new Group<FileInfo>();
			if (mFolderList != null) {
				for (FileInfo info : mFolderList) {
					// A folder can't be moved into itself, so when the moved item is a folder its
					// own entry is dropped from the choices.
					if (mMoveFile.isFolder()
							&& mMoveFile.getFileID() == info.getFileID()) {
						continue;
					} else {
						mFilterFolderList.add(info);
					}
				}
			}
			if (mFolderAdapter != null) {
				if (mFolderAdapter.getCount() > 0) {
					mFolderAdapter.clear();
				}
			}
			mFolderAdapter = new FileMoveListAdapter(mContext);
			mFolderAdapter.addAll(mFilterFolderList);
			mMoveListView.setAdapter(mFolderAdapter);
			mMoveListView.setVisibility(View.VISIBLE);
			setTitleBar("转移到");
			baseView.ibBack.setVisibility(View.VISIBLE);
			// If removing the moved folder leaves no targets, the user is told the item can't be
			// moved and the screen goes back to browsing.
			if (mFilterFolderList.size() == 0) {
				showToast("无法转移此文件或文件夹");
				changeMode(MODE.VDISK);
			}
		}
	}

	/**
	 * Turns one local directory into FileInfo rows. The local path is stored in publicUrl, and the
	 * result is null if the path can't be read, isn't a directory or can't be listed.
	 */
	private List<FileInfo> getLocalFileDir(String filePath) {

		// 改变当前路径变量值
		mNowLocalPath = filePath;
		File dir;
		File[] files;
		boolean directory;
		List<FileInfo> localFileList = new ArrayList<FileInfo>();
		try {
			dir = new File(filePath);
			// FileUtil.typeOrder supplies the ordered entries; a failure here is caught and
			// reported as a null result.
			files = FileUtil.typeOrder(dir);
			directory = dir.isDirectory();
		} catch (Exception e) {
			return null;
		}

		if (!directory) {// 如果不是一个目录则退出
			return null;
		} else if (files == null) {

			return null;
		} else {

			// Below the root, two navigation rows come first. One points to rootSdcardPath and one
			// to the parent directory. Both are marked as neither folder nor shown so the adapter
			// can treat them differently.
			if (!filePath.equals(rootSdcardPath)) {// 判断是否非根目录；

				FileInfo fileVo = new FileInfo();
				FileInfo fileVoUp = new FileInfo();
				fileVo.setFileName("首页");
				fileVoUp.setFileName("上层");
				fileVo.setPublicUrl(rootSdcardPath);
				fileVoUp.setPublicUrl(dir.getParent());
				parentSdcardPath = dir.getParent();
				fileVo.setIsFolder(false);
				fileVoUp.setIsFolder(false);
				fileVo.setIsShow(false);
				fileVoUp.setIsShow(false);
				localFileList.add(fileVo);
				localFileList.add(fileVoUp);
			}
			// Files record their byte length as a string; directories get no size.
			int icount = files.length;
			for (int i = 0; i < icount; i++) {
				File file = files[i];
				FileInfo fileVo = new FileInfo();
				fileVo.setFileName(file.getName());
				fileVo.setPublicUrl(file.getPath());
				if (file.isFile()) {
					fileVo.setIsFolder(false);
					fileVo.setIsShow(true);
					fileVo.setFileSize(String.valueOf(file.length()));
				} else {
					fileVo.setIsFolder(true);
					fileVo.setIsShow(true);
				}
				localFileList.add(fileVo);

			}
		}
		return localFileList;
	}

	/**
	 * Runs on every tap in upload mode. It first asks FileUtil.openFile to open the path and shows
	 * a toast if that returns false or throws. It then tries to list the same path, and only a
	 * directory actually replaces the list.
	 */
	public void fillLocalData(String path) {
		try {
			if (!FileUtil.openFile(mContext, path)) {
				showToast("文件不存在");
			}
		} catch (Exception e) {
			showToast("文件打开失败");
		}
		if (mLocalfileList != null && mLocalfileList.size() > 0) {
			mLocalfileList.clear();
		}
		// A null result keeps the current adapter, so tapping a plain file leaves the directory
		// listing on screen.
		mLocalfileList = getLocalFileDir(path);
		if (mLocalfileList == null) {

		} else {

			Group<FileInfo> fileList = new Group<FileInfo>();
			if (mLocalfileList != null) {
				for (FileInfo info : mLocalfileList) {
					fileList.add(info);
				}
			}
			if (mLocalAdapter != null) {
				if (mLocalAdapter.getCount() > 0) {
					mLocalAdapter.clear();
				}
			}
			mLocalAdapter = new LocalFileListAdapter(mContext);
			mLocalAdapter.addAll(fileList);
			mMoveListView.setAdapter(mLocalAdapter);
			mMoveListView.setVisibility(View.VISIBLE);
			setTitleBar("本地文件");
			baseView.ibBack.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Needs changeToSelect to have run, because it reads mMultiSelectInfo and position. It
	 * rebuilds the edit list from mDataList with only the selected entry checked and scrolls to
	 * it.
	 */
	private void fillEditData() {
		Group<FileInfo> fileList = new Group<FileInfo>();
		if (mDataList != null) {
			for (FileInfo info : mDataList) {
				if (info.getFileID() == mMultiSelectInfo.getFileID()) {
					info.setIsCheck(true);
				} else {
					info.setIsCheck(false);
				}
				fileList.add(info);
			}
		}
		if (mEditAdapter != null) {
			if (mEditAdapter.getCount() > 0) {
				mEditAdapter.clear();
			}
		}
		mEditAdapter = new FileInfoListEditAdapter(mContext);
		mEditAdapter.addAll(fileList);
		mEditListView.setAdapter(mEditAdapter);
		mEditListView.requestFocusFromTouch();
		mEditListView.setSelection(position);
		mEditListView.setVisibility(View.VISIBLE);
		setTitleBar("编辑模式");
		baseView.ibBack.setVisibility(View.VISIBLE);
	}

	/**
	 * List position of the row that opened edit mode, used to scroll the edit list to that row.
	 */
	private int position;

	// 改变文件夹列表模式
	public void changeMode(MODE mode) {

		// Ignored while HomeTask runs, since the refresh refills the browse list when it ends.
		// mMode is set before the views so the fill methods see the new mode.
		if (mIsRefreshTime) {
			return;
		} else {
			mMode = mode;
			switch (mode) {
			case VDISK:

				mMoveListView.setVisibility(View.GONE);
				mEditListView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mCreateFolder.setVisibility(View.VISIBLE);
				baseView.btPrivate.setVisibility(View.GONE);
				baseView.changeBGNormal();
				// A zero ID means no root is known yet; HomeTask fills the list once it has stored
				// the server data.
				if (mNowFolderId != 0) {
					fillInitData(mNowFolderId);
				}
				baseView.ibRight.setVisibility(View.VISIBLE);
				break;
			case EDIT:
				mTempView.setVisibility(View.GONE);
				mEditListView.setVisibility(View.VISIBLE);
				baseView.btPrivate.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				mMoveListView.setVisibility(View.GONE);
				mCreateFolder.setVisibility(View.GONE);
				baseView.changeBGSelect();

				fillEditData();

				break;
			case MOVE:
				mTempView.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mEditListView.setVisibility(View.GONE);
				baseView.btPrivate.setVisibility(View.GONE);
				mMoveListView.setVisibility(View.VISIBLE);
				mCreateFolder.setVisibility(View.GONE);
				// Folder ID 0 is the starting point for move targets; the Back handlers also treat
				// 0 as "leave move mode".
				fillFolderData(0);
				baseView.ibRight.setVisibility(View.INVISIBLE);
				break;
			case UPLOAD:
				try {
					// Without an SD card the mode is still set to UPLOAD, but the views are left
					// unchanged and only a toast is shown.
					rootSdcardPath = FileUtil.getSdCardPath();
				} catch (NoSdException e) {
					showToast(e.getMessage() + "无法使用上传服务");
					break;
				}
				mTempView.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mEditListView.setVisibility(View.GONE);
				baseView.btPrivate.setVisibility(View.GONE);
				mMoveListView.setVisibility(View.VISIBLE);
				mCreateFolder.setVisibility(View.GONE);
				fillLocalData(rootSdcardPath);
				baseView.ibRight.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	// 每个文件所在listview的位置
	public void changeToSelect(FileInfo mSelectInfo, int position) {
		// Called before changeMode(EDIT) so fillEditData knows which row to pre-check and where to
		// scroll.
		this.mMultiSelectInfo = mSelectInfo;
		this.position = position;
	}

	// 初始化布局
	private void setUpViews() {

		// Builds the layout once. Besides looking up the views, it inserts the empty-state view
		// next to the browse list and sets up the spinner dialog the tasks share.
		setView(R.layout.file_list);
		setTitleBar(getString(R.string.file_list_default_title));
		baseView.ibRight.setVisibility(View.VISIBLE);
		fileView = (RelativeLayout) findViewById(R.id.file_view);
		mListView = (PullToRefreshListView) findViewById(R.id.file_list);
		mEditListView = (ListView) findViewById(R.id.file_list_edit);
		mMoveListView = (ListView) findViewById(R.id.file_list_move);
		mEditListView.setVisibility(View.GONE);
		mCreateFolder = (Button) findViewById(R.id.create_folder);

		/** 去掉listview边界 */
		mListView.setDividerHeight(0);
		mEditListView.setDividerHeight(0);
		mMoveListView.setDividerHeight(0);

		// 设置listviewitem是否可选
		mEditListView.setSelected(true);
		mTempView = (RelativeLayout) ((LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.file_list_no, null);
		mTempView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup parent = (ViewGroup) mListView.getParent();
		parent.addView(mTempView);
		mTempView.setVisibility(View.GONE);
		// Adding the view to the list's parent first is what lets the list show or hide it as its
		// empty view.
		mListView.setEmptyView(mTempView);

		mUploadbtn = (Button) findViewById(R.id.upload_btn);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * Returns download addresses for the image viewer. The tapped image comes first, then every
	 * other image in mDataList in list order. For example, tapping ID 5 in a folder with images 3,
	 * 5 and 8 gives the addresses for 5, 3 and 8.
	 */
	private String[] formatUrl(int id) {
		String base_url = "http://vdisk.vendor.example/vdiskapi/vdisk/control/download.do?interface=1&fid=";
		List<String> uriList = new ArrayList<String>();
		uriList.add(base_url + id);
		for (FileInfo tempInfo : mDataList) {
			if (tempInfo.getFileID() != id
					&& FileUtil.checkIsImageFile(tempInfo.getFileType())) {
				uriList.add(base_url + tempInfo.getFileID());
			}
		}
		String[] images = new String[uriList.size()];
		for (int i = 0; i < uriList.size(); i++) {
			images[i] = uriList.get(i);
		}
		return images;
	}

	private void setUpListeners() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			SharedPreferencesUtil util=new SharedPreferencesUtil(mContext);
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// Row 0 is not a file, so the other rows are shifted by one. Tapping position 3
				// opens mDataList.get(2).
				if (position != 0) {
					FileInfo info = mDataList.get(position - 1);
					if (info.isFolder()) {
						fillInitData(info.getFileID());
					} else {
						if (FileUtil.checkIsImageFile(info.getFileType())) {
							// 图片查看
							String[] images=formatUrl(info.getFileID());
							Intent intent = new Intent(FileListActivity.this,
									ImagePagerActivity.class);
							intent.putExtra(AppAction.IMAGES, images);
							startActivity(intent);
						} else if (FileUtil.checkIsTextFile(info.getFileType())) {
							// 文本查看
							boolean hasLocalCopy=false;
							// A text file counts as local if it exists at the local path plus the
							// user name plus the file name. In that case DisplayTextTask skips the
							// download.
							String path=AppSetting.LOCALPATH+util.readString("username")+"/"+info.getFileName();
							if(FileUtil.checkIsExist(path)){
								hasLocalCopy=true;
							}
							DisplayTextTask displayTextTask= new DisplayTextTask(info,hasLocalCopy);
							displayTextTask.execute();
						} else {
							// 文件打开
							if (!FileUtil.openFile(
									mContext,
									AppSetting.LOCALPATH+util.readString("username")+"/"+info.getFileName(), info.getFileType())) {
                                //文件打开失败，则直接展开进行文件管理
								ImageView ivExpand = (ImageView) v.findViewById(R.id.btn_file_expand);
								ivExpand.performClick();
							}
						}
					}
				}
			}

		});
		mMoveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				if (mMode == MODE.MOVE) {
					// In move mode the position indexes mFilterFolderList, which is the list the
					// move adapter was filled with.
					FileInfo info = mFilterFolderList.get(position);
					if (info.isFolder()) {
						fillFolderData(info.getFileID());
					}
				} else if (mMode == MODE.UPLOAD) {
					TextView tv = (TextView) v.findViewById(R.id.file_name);
					// In upload mode the row's name view carries a tag whose string is taken as
					// the local path to open or list.
					fillLocalData(tv.getTag().toString());
				}

			}
		});
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshData();
			}

		});

		// For each index it builds a new row view with no recycled view and sets its checkbox. It
		// then calls notifyDataSetChanged so the list redraws from the adapter.
		baseView.selectAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					for (int index = 0; index < mEditAdapter.getCount(); index++) {
						View view = mEditAdapter.getView(index, null, null);
						CheckBox check = (CheckBox) view.findViewById(R.id.select_checkbox);
						check.setChecked(true);
					}
				} else {
					for (int index = 0; index < mEditAdapter.getCount(); index++) {
						View view = mEditAdapter.getView(index, null, null);
						CheckBox check = (CheckBox) view.findViewById(R.id.select_checkbox);
						check.setChecked(false);
					}
				}
				mEditAdapter.notifyDataSetChanged();

			}
		});

		baseView.btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the checked file IDs from the edit adapter. Nothing is sent unless at
				// least one is checked and the user confirms.
				final List<Integer> fileIdList = mEditAdapter.getCheckList();
				if (fileIdList.size() > 0) {
					Dialog dg = new AlertDialog.Builder(mContext)
							.setTitle(mContext.getString(R.string.file_delete_tip))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(mContext.getString(R.string.file_delete_tip_content))
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											deleteFileInfo(fileIdList);
										}
									})
							.setNegativeButton("取消", null).create();
					dg.show();
				} else {
					showToast("没有选中项，操作无法完成");
				}
			}
		});

		baseView.btPublic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Integer> fileIdList = mEditAdapter.getCheckList();
				if (fileIdList.size() > 0) {
					final EditText textView = new EditText(mContext);
					textView.setText("");
					Dialog dg = new AlertDialog.Builder(mContext)
							.setTitle(mContext.getString(R.string.file_public_tip))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(mContext.getString(R.string.file_public_tip_content))
							.setView(textView)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The typed text is kept in mSharePass for
											// FileBatchPublicTask; an empty field stores an empty
											// string.
											mSharePass = textView.getText()
													.toString();
											publicFileInfo(fileIdList, true);
										}
									})
							.setNegativeButton("取消", null).create();
					dg.show();

				} else {
					showToast("没有选中项，操作无法完成");
				}

			}
		});

		baseView.btPrivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Integer> fileIdList = mEditAdapter.getCheckList();
				if (fileIdList.size() > 0) {
					// Making files private needs no password, so the batch task is started
					// directly.
					publicFileInfo(fileIdList, false);
				} else {
					showToast("没有选中项，操作无法完成");
				}
			}
		});

		mUploadbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode(MODE.UPLOAD);
			}
		});
		mCreateFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input is capped at 40 characters while typing and checked again after
				// cleaning, so the server only gets names of 1 to 40 characters.
				final EditText textView = new EditText(mContext);
				/** text字数限制 */
				textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
				textView.addTextChangedListener(new EditTextWatcherListener(textView));
				Dialog dg = new AlertDialog.Builder(mContext)
						.setTitle(getString(R.string.folder_create_tip))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(textView)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Trims, then removes each listed special character. For
										// example, " a/b?c " becomes "abc"; a name made only of
										// such characters becomes empty and fails the length
										// check.
										String foldername=textView.getText()
												.toString().trim()
												.replaceAll("&", "")
												.replaceAll("#", "")
												.replaceAll("%", "")
												.replaceAll("!", "")
												.replaceAll("@", "").replace("$", "").replace("^", "").replace("<","").replace(">","").replace("|", "").replace("/", "").replace("\\", "").replace("*", "").replace("?", "");
										if(StringUtil.checkLength(foldername, 1, 40)){
											CreateFolderTask createFolderTask = new CreateFolderTask();
											createFolderTask.execute(foldername);
										}else{
											showToast(R.string.createFolder_check);
										}

									}
								}).setNegativeButton("取消", null).create();
				dg.show();
			}
		});
	}

	@Override
	public void changeTab(int tab) {

	}

	// 每个文件夹下的文件
	private ArrayList<FileInfo> getChild(ArrayList<FileInfo> fileList,
			int folderid) {
		int size = fileList.size();
		FileInfo info;
		for (int i = 0; i < size; i++) {
			info = fileList.get(i);
			if (info.getParentID() == folderid) {
				if (info.isFolder()) {
					getChild(fileList, info.getFileID());
				}
				info.setFolderLevel(999);
			}
		}
		return fileList;
	}

	public void setmMoveFile(FileInfo moveFile) {
		this.mMoveFile = moveFile;
	}

	/**
	 * Moving into the folder the item is already in is refused locally, without a server call.
	 */
	public void moveFileInfo(int parentIdForMove) {
		if (mMoveFile.getParentID() == parentIdForMove) {
			showToast("文件不能转移，因为现在已经在要转移的目录！");
			return;
		} else {
			FileMoveTask fileMoveTask = new FileMoveTask();
			fileMoveTask.execute(parentIdForMove);
		}
	}

	// 删除某个文件/文件夹
	public void deleteFileInfo(FileInfo fileInfo) {
		FileDeleteTask fileDeleteTask = new FileDeleteTask();
		String id = String.valueOf(fileInfo.getFileID());
		fileDeleteTask.execute(id);

	}

	// 删除多个文件
	public void deleteFileInfo(List<Integer> fileIdList) {
		int count = fileIdList.size();
		if (count > 0) {
			String[] idList = new String[fileIdList.size()];
			FileDeleteTask fileDeleteTask = new FileDeleteTask();
			for (int i = 0; i < count; i++) {
				idList[i] = String.valueOf(fileIdList.get(i));
			}
			fileDeleteTask.execute(idList);
		}
	}

	/**
	 * The length check runs on the name with the special characters removed, while the task is
	 * given fileInfo as it is.
	 */
	public void renameFileInfo(FileInfo fileInfo) {
		if(StringUtil.checkLength(fileInfo.getFileName().replaceAll("&", "").replaceAll("#", "").replaceAll("%", "").replaceAll("!", "").replaceAll("@", "").replace("$", "").replace("^", "").replace("<", "").replace(">","")
				.replace("|", "").replace("/", "").replace("\\", "").replace("*", "").replace("?", ""), 1,40)){
			FileRenameTask fileRenameTask = new FileRenameTask();
			fileRenameTask.execute(fileInfo);
		}else{
			showToast(R.string.createFolder_check);
		}

	}

	public void publicFileInfo(List<Integer> fileIdList, boolean isSetPublic) {
		mIsSetPublic = isSetPublic;
		int count = fileIdList.size();
		if (count > 0) {
			String[] idList = new String[count];
			for (int i = 0; i < count; i++) {
				idList[i] = String.valueOf(fileIdList.get(i));
			}
			FileBatchPublicTask filePublicTask = new FileBatchPublicTask();
			filePublicTask.execute(idList);
		}
	}

	/**
	 * The value stored here is replaced in FilePublicTask's background step, which decides the
	 * direction from whether the file already has a public URL.
	 */
	public void publicFileInfo(FileInfo fileInfo, boolean isSetPublic) {
		mIsSetPublic = isSetPublic;
		FilePublicTask filePublicTask = new FilePublicTask();
		filePublicTask.execute(fileInfo);
	}

	/**
	 * A file with no public URL is made public first, and FilePublicTask opens the share window
	 * afterwards. A file that is already public gets its share texts built and the window opened
	 * at once with source 1.
	 */
	public void shareFileInfo(FileInfo fileInfo) {
		mShareFile = fileInfo;
		if (fileInfo != null) {
			if (fileInfo.getPublicUrl().equals("")) {
				publicFileInfo(fileInfo, true);
			} else {
				mSharestr = getString(R.string.weibo_share)
						+ mShareFile.getPublicUrl();
				mShareSms = "文件：" + mShareFile.getFileName() + " 分享地址："
						+ mShareFile.getPublicUrl();
				if (!mShareFile.getAccessPwd().equals("")) {
					mShareSms += " 文件提取码：" + mShareFile.getAccessPwd();
					mSharestr += " 文件提取码：" + mShareFile.getAccessPwd();
				}
				if (sharePopWindow != null) {
					sharePopWindow.dismiss();
				}
				sharePopWindow = new SharePopWindow(
						findViewById(R.id.file_view), 1);
				sharePopWindow.showLikeQuickAction(0, 0);
			}
		}
	}

	// 微博登录任务
	private class WeiboLoginTask extends
			AsyncTask<Void, Integer, ReturnMessage> {
		private Exception mTaskException;

		@Override
		protected ReturnMessage doInBackground(Void... params) {
			// NEWS登录
			ReturnMessage msg = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				SharedPreferencesUtil util = new SharedPreferencesUtil(
						mContext);
				msg = qm.weiboLogin(util.readString("username"), util.readString("password"));
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			if (mTaskException != null) {
				if (!ActivityUtil.isNetworkConnected(mContext))
					showToast("网络未连接");
				else
					showToast("新华微博分享失败");
			} else {
				if (msg.getCode().equals("0")) {
					mIsWeiboLogined = true;
					WeiboSendTask weiboSendTask = new WeiboSendTask();
					weiboSendTask.execute();
				} else if (msg.getCode().equals("1")) {
					showToast("您的新华微博未开通");
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 微博分享任务
	private class WeiboSendTask extends
			AsyncTask<Void, Integer, ReturnMessage> {
		private Exception mTaskException;

		@Override
		protected ReturnMessage doInBackground(Void... params) {
			ReturnMessage msg = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				SharedPreferencesUtil util = new SharedPreferencesUtil(
						mContext);
				msg = qm.weiboSend(util.readString("username"), util.readString("password"), mSharestr);
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			if (mTaskException != null) {
				showToast("新华微博分享失败");
			} else {
				{
					if (msg.getCode().equals("0")) {
						showToast("新华微博分享成功");
					} else {
						showToast("新华微博分享失败");
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {
		if (leftOrRight == 0) {
			switch (mMode) {
			case VDISK:
				if (mNowFolderId == mTopFolderId) {
					DialogFactory.createQuitDialog(this).show();
				} else {
					// Going up takes two lookups. The first child's parent ID is the current
					// folder; reading that folder's record gives its own parent. For example, in
					// folder 42 whose parent is 7, the children carry 42, record 42 holds 7, and
					// folder 7 is shown.
					int parentID;
					if (mDataList != null && mDataList.size() > 0) {
						parentID = mDataList.get(0).getParentID();
					} else {
						parentID = mNowFolderId;
					}
					FileInfo info = InfoHelper.getFileInfo(mContext, parentID);
					fillInitData(info.getParentID());
				}
				break;
			case EDIT:
				changeMode(MODE.VDISK);
				break;
			case MOVE:
				// Zero is the move-mode start, so Back there leaves move mode; otherwise it climbs
				// one level the same way as in browse mode.
				if (mNowMoveFolderId == 0) {
					changeMode(MODE.VDISK);
				} else {
					int parentID;
					if (mFolderList != null && mFolderList.size() > 0) {
						parentID = mFolderList.get(0).getParentID();
					} else {
						parentID = mNowMoveFolderId;
					}
					FileInfo info = InfoHelper.getFileInfo(mContext, parentID);
					fillFolderData(info.getParentID());
				}
				break;
			case UPLOAD:
				changeMode(MODE.VDISK);
				break;

			}
		} else if (leftOrRight == 1) {
			changeMode(MODE.UPLOAD);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (mMode) {
			case VDISK:
				// A running refresh is cancelled first; HomeTask.onCancelled then clears
				// mIsRefreshTime and hides the loading view.
				if (mIsRefreshTime) {
					if (mHomeTask != null
							&& mHomeTask.getStatus() == AsyncTask.Status.RUNNING) {
						mHomeTask.cancel(true);
					}
				}
				if (mNowFolderId == mTopFolderId) {
					return super.onKeyDown(keyCode, event);
				} else {
					int parentID;
					if (mDataList != null && mDataList.size() > 0) {
						parentID = mDataList.get(0).getParentID();
					} else {
						parentID = mNowFolderId;
					}
					FileInfo info = InfoHelper.getFileInfo(mContext, parentID);
					fillInitData(info.getParentID());
					return true;
				}
			case EDIT:
				changeMode(MODE.VDISK);
				return true;
			case MOVE:
				if (mNowMoveFolderId == 0) {
					changeMode(MODE.VDISK);
					return true;
				} else {
					int parentID;
					if (mFolderList != null && mFolderList.size() > 0) {
						parentID = mFolderList.get(0).getParentID();
					} else {
						parentID = mNowMoveFolderId;
					}
					FileInfo info = InfoHelper.getFileInfo(mContext, parentID);

					fillFolderData(info.getParentID());
					return true;
				}

			case UPLOAD:
				// Below the SD root it goes to the directory recorded last by getLocalFileDir. If
				// the path is still null or anything throws, it returns to browsing.
				try {
					if (!mNowLocalPath.equals(rootSdcardPath)) {
						fillLocalData(parentSdcardPath);
					} else {
						changeMode(MODE.VDISK);
					}
				} catch (Exception e) {
					changeMode(MODE.VDISK);
				}
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Share target menu. Source 1 shares mShareFile. Any other source shares the activity's
	 * fileinfo field, which FilePublicTask sets, because mShareFile is cleared once that task
	 * ends.
	 */
	protected class SharePopWindow extends ItemPopWindow {
		private int from;

		// from为1时分享mShareFile，否则分享fileinfo
		public SharePopWindow(View anchor, int from) {
			super(anchor, R.layout.umeng_share_shareto, 2);
			this.from = from;
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			// Only RelativeLayout clicks are handled; each target is picked by the view's ID.
			if (v instanceof RelativeLayout) {
				RelativeLayout btn = (RelativeLayout) v;
				if (btn.getId() == R.id.btnToNewscn) {
					/**
					 * 使用新华微博进行微博分享
					 */
					if (!mIsWeiboLogined) {
						WeiboLoginTask weiboLoginTask = new WeiboLoginTask();
						weiboLoginTask.execute();
					} else {
						WeiboSendTask weiboSendTask = new WeiboSendTask();
						weiboSendTask.execute();
					}
				} else if (btn.getId() == R.id.btnToTenc) {
					UMSnsService.shareToTenc(mContext, mSharestr, null);
				} else if (btn.getId() == R.id.btnToRenR) {
					UMSnsService.shareToRenr(mContext, mSharestr, null);
				} else if (btn.getId() == R.id.btnToSina) {
					UMSnsService.shareToSina(mContext, mSharestr, null);
				} else if (btn.getId() == R.id.btnToSms) {
					// Opens the system SMS composer with mShareSms in the body; an exception from
					// startActivity is shown as a toast.
					String username = new SharedPreferencesUtil(mContext)
							.readString("username");
					// 短信分享
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("smsto:"));
					intent.putExtra(
							"sms_body",
							"您的好友" + username + "希望和您分享他存在新华云盘上的文件： \n"
									+ mShareSms);
					try {
						startActivity(intent);
					} catch (Exception e) {
						showToast("系统短信模块错误");
					}
				} else if (btn.getId() == R.id.btnToEmail) {
					String username = new SharedPreferencesUtil(mContext)
							.readString("username");
					// 邮件分享
					String body = "您的好友" + username + "希望和您分享他存在新华云盘上的文件： \n"
							+ mShareSms;
					Intent intent = new Intent(FileListActivity.this,
							FileShareActivity.class); // 显示启动新的Activity
					intent.putExtra("body", body);
					// mShareFile is already null when the window comes from FilePublicTask, which
					// is why the ID is taken from fileinfo for that source.
					int id;
					if (from == 1) {
						id = mShareFile.getFileID();
					} else {
						id = fileinfo.getFileID();
					}
					intent.putExtra("fileid", id);
					startActivity(intent);
				}
			}
		}

	}

	// 首页数据任务
	private class HomeTask extends AsyncTask<String, Integer, Group<FileInfo>> {
		private Exception mTaskException;
		private RedirectsException redirectsException;

		@Override
		protected Group<FileInfo> doInBackground(String... args) {
			// Setting the flag here, on the worker thread, means mode changes and observer refills
			// are blocked only once the download has actually begun.
			mIsRefreshTime = true;
			Group<FileInfo> filelist = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				filelist = qm.getAllFileList();
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return filelist;
		}

		@Override
		protected void onPostExecute(Group<FileInfo> filelist) {
			// A cancelled task only closes the pull-to-refresh header; onCancelled does the rest
			// of the cleanup.
			if (isCancelled()) {
				mListView.onRefreshComplete();
			} else {
				if (mContext != null) {
					// A redirect from the server is treated as a lost session: the login screen is
					// opened and this activity finishes.
					if (redirectsException != null) {
						showLongToast(getString(R.string.network_error));
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						if (mTaskException != null) {
							if (mTaskException instanceof HttpHostConnectException)
								showToast("网络连接失败");
							else
								showToast("取得文件列表失败");
						}
						mListView.setEmptyView(mTempView);
						mListView.onRefreshComplete();

						// Saving happens even after another error, with filelist possibly null;
						// any exception from the save is ignored and the list is refilled from
						// whatever the store holds.
						try {
							InfoHelper.saveAllFileInfo(mContext, filelist);
						} catch (Exception e) {
						}

						// On first load the root ID may still be 0, so it is read again from the
						// newly saved data before the list is filled.
						if (mTopFolderId == 0) {
							try {
								mTopFolderId = InfoHelper
										.getTopFileId(mContext);
							} catch (SQLiteException e) {
							}
							mNowFolderId = mTopFolderId;
						}
						if (mMode == MODE.VDISK) {
							fillInitData(mNowFolderId);
						}
						findViewById(R.id.layout_loading).setVisibility(
								View.GONE);
						mIsRefreshTime = false;
					}
				}
			}

		}

		@Override
		protected void onCancelled() {
			findViewById(R.id.layout_loading).setVisibility(View.GONE);
			mIsRefreshTime = false;
			mListView.onRefreshComplete();
			super.onCancelled();
		}
	}

	// 远程下载文件
	public void serviceDownload(FileInfo info) {
		if (info != null) {
			try {
				FileUtil.getSdCardPath();
			} catch (NoSdException e) {
				showToast(e.getMessage() + "不能进行下载操作");
				return;
			}
			if (!ActivityUtil.isNetworkConnected(FileListActivity.this)) {
				showToast("网络未连接，不能进行下载操作");
				return;
			} else {
				boolean onlywifi;
				SharedPreferencesUtil setting = new SharedPreferencesUtil(
						mContext);
				onlywifi = setting.isActive(
						"onlywifi", true);
				if (!ActivityUtil.isWifiEnabled(FileListActivity.this)) {
					if (onlywifi) {
						showToast("WIFI未连接，不能进行下载操作");
						return;
					} else {
						showToast("WIFI未连接，下载会消耗您的流量！");
					}
				}
				if (info != null) {
					if (!info.isFolder()) {
						checkIfCopy(info);
					} else {
						// 获得该目录下所有的文件
						ArrayList<FileInfo> fileArrayList = InfoHelper
								.getFileListInfo(mContext, info.getFileID());
						if (fileArrayList == null
								|| fileArrayList.size() == 0) {
							showToast("此文件夹下没有文件，无法下载");
						} else {
							// Subfolders are filtered out, so a folder with only subfolders gets
							// the same "no files" message as an empty one.
							final ArrayList<FileInfo> usefileArrayList = new ArrayList<FileInfo>();
							for (FileInfo item : fileArrayList) {
								if (!item.isFolder()) {
									usefileArrayList.add(item);
								}
							}
							if (usefileArrayList.size() == 0) {
								showToast("此文件夹下没有文件，无法下载");
								return;
							}
							Dialog dg = new AlertDialog.Builder(mContext)
									.setTitle(
											mContext.getString(R.string.folder_download_tip))
									.setIcon(android.R.drawable.ic_dialog_info)
									.setMessage(
											mContext.getString(R.string.folder_download_tip_content))
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													showToast("已经加入到下载队列，请到下载管理查看");
													for (FileInfo info : usefileArrayList) {
														checkIfCopy(info);
													}
												}
											}).setNegativeButton("取消", null)
									.create();
							dg.show();
						}
					}
				}
			}

		}
	}

	// 校验文件是否存在而且重复加载
	private void checkIfCopy(FileInfo info) {
		SharedPreferencesUtil setting = new SharedPreferencesUtil(mContext);
		String userFolder = AppSetting.LOCALPATH + setting.readString("username");
		// The user folder is the local base path plus the user name; the file must resolve inside
		// it, or nothing is queued.
		if (!isInsideFolder(new File(userFolder), new File(userFolder + "/" + info.getFileName()))) {
			showToast("文件加载失败");
			return;
		}
		List<Queue> queueList = null;
		try {
			if (mTransferService != null) {
				queueList = mTransferService.getQueueList();
			}
		} catch (RemoteException e) {
		}

		if (queueList != null) {
			for (final Queue q : queueList) {
				// 校验id一致且本地路径存在文件
				if (q.getId() == info.getFileID()
						&& FileUtil.checkIsExist(q.getLocalPath())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							FileListActivity.this);
					builder.setTitle("提示");
					builder.setMessage(info.getFileName()
							+ "已经文件存在,确定要覆盖已下载的文件吗?");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The queue entry is reused with its transferred size reset to
									// 0 and status set to 6 before it is passed to the service
									// again.
									q.setTransferSize(0L);
									q.setStatus(6);
									try {
										if (mTransferService != null)
											mTransferService.download(q);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.create().show();
					return;
				} else if (q.getId() == info.getFileID()
						&& !FileUtil.checkIsExist(q.getLocalPath())) {
					// 校验id存在并且本地文件又不存在则重新下载
					q.setTransferSize(0L);
					q.setStatus(6);
					try {
						if (mTransferService != null)
							mTransferService.download(q);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
		// The toast is shown before the download call, so it appears even if the service is
		// missing or the remote call fails.
		showToast("已经加入到下载队列，请到下载管理查看");
		Queue queue = new Queue();
		queue.setId(info.getFileID());
		// Download entries use flag 1 and the stored file as their URL; upload entries in
		// serviceUpload use flag 0 and the target folder ID.
		queue.setFlag(1);
		queue.setStartTime(StringUtil.getCurrentTime());
		queue.setEndTime("");
		queue.setUrl(info.getStoreFile());
		// 路径名＋文件名
		String filename = AppSetting.LOCALPATH+ setting.readString("username")+"/"+info.getFileName();
		queue.setLocalPath(filename);
		queue.setFileType(info.getFileType());
		// The size string must parse as a long, because Long.valueOf throws on anything else.
		queue.setFileLength(Long.valueOf(info.getFileSize()));
		queue.setTransferSize(0L);
		queue.setStatus(0);
		try {
			if (mTransferService != null)
				mTransferService.download(queue);
		} catch (RemoteException e) {
		}

	}

	/**
	 * Written by FilePublicTask's background step and read by SharePopWindow for sources other
	 * than 1.
	 */
	private FileInfo fileinfo;
	/**
	 * Binder interface to the transfer service; calls can throw RemoteException, which callers
	 * below catch.
	 */
	private ITransferService mTransferService;
	/**
	 * Resolver, URI and observer are kept so onDestroy can unregister the same observer from the
	 * same URI.
	 */
	private ContentResolver resolver;
	private Uri uri;
	private FileInfoObserver mOb;

	/**
	 * Shows a text file. It downloads the file if no local copy exists, then opens
	 * ViewFileActivity on the local path. The progress dialog's cancel cancels this task.
	 */
	private class DisplayTextTask extends AsyncTask<Void, Void, Boolean> {
		private FileInfo textInfo;
        private boolean hasLocalCopy;
		public DisplayTextTask(FileInfo info,boolean hasLocalCopy) {
            this .textInfo = info;
            this .hasLocalCopy=hasLocalCopy;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ok = false;
			// With a local copy nothing is downloaded.
			if (!hasLocalCopy) {
				ok = downLoadPicOrTxt(textInfo, 2);
			}else{
				ok = true;
			}

			return ok;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.text_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							DisplayTextTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
			// The offline toast appears only when a download is needed; the task still runs and
			// the download then fails.
			if (!hasLocalCopy&&!ActivityUtil.isNetworkConnected(FileListActivity.this)) {
				showToast("网络未连接");
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// The viewer gets the local path, file type and file ID, built from the same parts as
			// the download target.
			if (ok) {
				SharedPreferencesUtil util=new SharedPreferencesUtil(mContext);
				Intent intent = new Intent(FileListActivity.this,
						ViewFileActivity.class); // 显示启动新的Activity
				Bundle bundle = new Bundle();
				bundle.putString("fileName", AppSetting.LOCALPATH + 
						util.readString("username")+"/"+textInfo.getFileName());
				bundle.putString("type", textInfo.getFileType());
				bundle.putInt("fileid", textInfo.getFileID());
				intent.putExtras(bundle);
				startActivity(intent); // 启动一个新的Activity
				mProgressDialog.dismiss();
			} else {
				mProgressDialog.dismiss();
				showToast("文件加载失败");
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Downloads one file to the user's local folder. It returns true once the stream reaches its
	 * end or the progress reaches 100 percent; type 1 asks for a thumbnail instead of the full
	 * file.
	 */
	private boolean downLoadPicOrTxt(FileInfo info, int type) {
		if (info == null) {
			return false;
		}
		boolean bolfinish = false;
		try {
			FileUtil.getSdCardPath();
		} catch (NoSdException e) {
			handleErrorEvent(e.getMessage() + "不能进行下载操作");
			return bolfinish;
		}

		// The same containment check as checkIfCopy, so a file name can't direct the write outside
		// the user's folder.
		String userFolder = AppSetting.LOCALPATH + new SharedPreferencesUtil(mContext).readString("username");
		if (!isInsideFolder(new File(userFolder), new File(userFolder + "/" + info.getFileName()))) {
			return bolfinish;
		}

		InputStream input = null;
		OutputStream output = null;
		// 当前已下载
		long downsize = 0;
		int numread = 0;
		int nowPercent = 0;
		try {
			App app = (App) getApplicationContext();
			QuareManager qm = app.getQuareManager();
			HttpGet mHttpGet;
			// A non-empty stored-file path is fetched directly. Otherwise the address is built
			// from the file ID: a thumbnail for type 1, or the full file from offset 0 for any
			// other type.
			if (info.getStoreFile().equals("")) {
				if (type == 1) {
					// 下载缩略图
					String mImgUrl = QuareManager.getThumbUrl(
							String.valueOf(info.getFileID()),
							info.getCreateTime(), "2", fileinfo.getFileType());
					mHttpGet = qm.storedownload(mImgUrl);
				} else {
					// 下载原图
					mHttpGet = qm.download(String.valueOf(info.getFileID()), 0L);
				}
			} else {
				mHttpGet = qm.storedownload(info.getStoreFile());
			}
			HttpResponse response = QuareManager.mHttpClient.execute(mHttpGet);
			HttpEntity entity = response.getEntity();
			// The entity may be gzip-compressed; FileUtil.getUngzippedContent returns a stream of
			// the plain bytes.
			input = FileUtil.getUngzippedContent(entity);
			// 本地路径名＋文件名
			SharedPreferencesUtil util=new SharedPreferencesUtil(mContext);
			String filename = AppSetting.LOCALPATH + util.readString("username")+"/"+info.getFileName();
			File file = new File(filename);
			File dirs = new File(file.getParent());
			// Parent directories are created first because FileOutputStream fails if they are
			// missing.
			dirs.mkdirs(); // 创建文件夹
			output = new FileOutputStream(file);
			float totalSize = Long.valueOf(info.getFileSize());
			// Reads in 10240-byte chunks until read returns -1.
			byte data[] = new byte[1024 * 10];
			float percent = 0;
			do {
				numread = input.read(data);
				if (numread == -1) {
					break;
				}
				output.write(data, 0, numread);
				// 当前读取进度
				downsize += numread;
				// Progress is bytes so far divided by the size recorded for the file. For example,
				// 5120 of 20480 bytes gives 0.25, stored as 25.
				percent = downsize / totalSize;
				// 当前进度百分比
				nowPercent = (int) (percent * 100);
			} while (numread != -1);
			// Only reaching the end of the stream counts as complete here. If an exception is
			// thrown before the first read, numread stays 0 and the method returns false.
			if (numread == -1) {
				output.flush();
				bolfinish = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (nowPercent == 100 || numread == -1) {
			bolfinish = true;
		}
		// Both closes share one try, and a null stream left by an early failure is caught by the
		// general catch.
		try {
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bolfinish;
	}

	/**
	 * Compares canonical paths, so "." and ".." parts are resolved first. The separator after
	 * basePath stops a sibling like "base2" from matching "base", and the base itself does not
	 * count as inside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// 远程上传文件
	public void serviceUpload(FileInfo info,int from) {
		if (info != null && !info.getFileSize().equals("0")) {

			if (!ActivityUtil.isNetworkConnected(FileListActivity.this)) {
				handleErrorEvent("网络未连接，不能进行上传操作");
				return;
			} else {
				boolean onlywifi;
				SharedPreferencesUtil setting = new SharedPreferencesUtil(
						mContext);
				onlywifi = setting.isActive(
						"onlywifi", true);
				if (!ActivityUtil.isWifiEnabled(FileListActivity.this)) {
					if (onlywifi) {
						handleErrorEvent("WIFI未打开，不能进行上传操作");
						return;
					} else {
						handleErrorEvent("WIFI未打开，上传会消耗您的流量！");
					}
				}
				String nowpath=info.getPublicUrl();
				String nowFolder;
				if(from==1){
					nowFolder=String.valueOf(mNowFolderId);
				}else{
					nowFolder=String.valueOf(info.getParentID());		
				}
				List<Queue> queueList = null;
				try {
					if (mTransferService != null) {
						queueList = mTransferService.getQueueList();
					}
				} catch (RemoteException e) {
				}

				// 判断上传队列中是否已有同一路径和目标目录的文件
				if (queueList != null) {
					for (Queue q : queueList) {
						// Upload entries keep the target folder ID in their URL, so the same local
						// path may be queued again only for a different folder.
						if (nowpath.equals(q.getLocalPath())&&nowFolder.equals(q.getUrl())) {
							handleErrorEvent("上传列表中已存在此文件");
							return;
						}
					}
				}
				Queue queue = new Queue();
				queue.setId(info.getFileID());
				queue.setFlag(0);
				queue.setStartTime(StringUtil.getCurrentTime());
				queue.setEndTime("");
				if(from==1){
					handleErrorEvent("已经加入到上传队列，请到上传管理查看");
					queue.setUrl(String.valueOf(mNowFolderId));
				}else{
					queue.setUrl(String.valueOf(info.getParentID()));
				}
				queue.setLocalPath(info.getPublicUrl());
				String str = info.getPublicUrl();
				String type = "";
				if (!StringUtil.isEmpty(str)) {
					// The type is the lowercased text after the last dot of the last path segment.
					// For example, "/sd/Docs/Report.PDF" gives "pdf". A name with no dot gives the
					// whole name, since lastIndexOf returns -1 and the substring starts at 0.
					type = str.substring(str.lastIndexOf("/") + 1);
					type = type
							.substring(type.lastIndexOf(".") + 1, type.length())
							.toLowerCase();
				}
				queue.setFileType(type);
				queue.setFileLength(Long.valueOf(info.getFileSize()));
				queue.setTransferSize(0L);
				queue.setStatus(0);

				try {
					if (mTransferService != null)
						mTransferService.upload(queue);
				} catch (RemoteException e) {
				}
			}

		} else {
			handleErrorEvent("空文件不能上传！");
		}
	}

	// 计算当前文件夹所在目录层数
	public int countFolderLevel(int fileLevel) {

		int diskLevel;
		// 当前文件夹是第几层目录
		FileInfo info = InfoHelper.getFileInfo(mContext, mNowFolderId);
		int id = -1;
		try {
			id = info.getParentID();
		} catch (Exception e) {
		}
		if (id == 0) {
			diskLevel = 0;
		} else {
			FileInfo info1 = InfoHelper.getFileInfo(mContext, id);
			int parentID = -1;
			try {
				parentID = info1.getParentID();
			} catch (Exception e) {
			}
			if (parentID == 0) {
				diskLevel = 1;
			} else {
				FileInfo info2 = InfoHelper.getFileInfo(mContext, parentID);
				int grandID = -1;
				try {
					grandID = info2.getParentID();
				} catch (Exception e) {
				}
				if (grandID == 0) {
					diskLevel = 2;
				} else {
					diskLevel = 3;
				}
			}

		}
		return fileLevel + diskLevel;
	}

	//递归创建多层目录
	public void createMultiFolder(String path) {
		File file = new File(path);
		// getDirJson only appends, so the shared buffer must be empty before the top-level call.
		if (dirStructs != null && dirStructs.length() != 0) {
			dirStructs.replace(0, dirStructs.length(), "");
		}
		String dirString = getDirJson(file);
		CreateDirTask task = new CreateDirTask();
		task.execute(dirString,path);

	}

	/**
	 * Appends one node per directory in the form {'name':...,'childNodes':[...]}, recursing into
	 * child directories. For example, folder A holding an empty folder B becomes
	 * {'name':'A','childNodes':[{'name':'B','childNodes':[]}]}. The result is the whole buffer, so
	 * the top-level call returns the full tree.
	 */
	public String getDirJson(File file) {
		dirStructs.append("{'name':'" + file.getName() + "'");
		File[] childs = file.listFiles(FileUtil.getNotDirFileFilter());
		int length = childs.length;
		dirStructs.append(",'childNodes':[");
		for (int i = 0; i < length; i++) {
			if (childs[i].isDirectory()) {
				getDirJson(childs[i]);
			}
			if (i != length - 1) {
				dirStructs.append(",");
			}
		}
		dirStructs.append("]");
		dirStructs.append("}");
		return dirStructs.toString();
	}

	private class CreateDirTask extends
			AsyncTask<String, Integer, Group<FileInfo>> {
		String folderString;
		String path;
		File parentFile;
		private Exception mTaskException;
		private RedirectsException redirectsException;

		@Override
		protected Group<FileInfo> doInBackground(String... args) {
			folderString = args[0];
			path = args[1];
			parentFile = new File(path);
			Group<FileInfo> filelist = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				// The server creates the tree under the current cloud folder and returns the new
				// folder records.
				filelist = qm.createMultiFolder(
						String.valueOf(mNowFolderId), folderString);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return filelist;
		}

		@Override
		protected void onPostExecute(Group<FileInfo> filelist) {
			if (mContext != null) {
				if (redirectsException != null) {
					showLongToast(getString(R.string.network_error));
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					if (mTaskException != null) {
						if (mTaskException instanceof HttpHostConnectException)
							showToast("网络连接失败");
						else
							showToast("上传文件夹失败");
					}
					// Each returned folder is written to the local store. The first record's ID is
					// used as the cloud folder that matches the selected local root when the
					// upload walk starts.
					if (filelist != null) {
						// 递归上传文件夹
						for (FileInfo fileInfo : filelist) {

							InfoHelper.addFileInfo(mContext, fileInfo);
						}
						upLoadFolderTask task = new upLoadFolderTask();
						task.execute(path,
								String.valueOf(filelist.get(0).getFileID()));
					} else {
						showToast("上传文件夹失败");
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Queues every plain file in the local directory for upload into parentId. Then, for each
	 * child folder the local store lists under parentId, it finds the local subdirectory with the
	 * same name and recurses. The cloud tree therefore decides which subdirectories are visited.
	 */
	private void uploadFolder(File parentFile,int parentId){
		ArrayList<FileInfo> fileArrayList = InfoHelper
				.getFileListInfo(mContext, parentId);
		File[] uploadFile=null;
		if(parentFile!=null){
			uploadFile=parentFile.listFiles();
		}
		// The real files of this directory are uploaded, then the local subdirectories matched by
		// name to its child folders.
		if (uploadFile != null) {
			if(uploadFile==null||uploadFile.length==0){
				return;
			}
			for (File file : uploadFile) {
				if(file.isFile()){
					FileInfo fileInfo=new FileInfo();
					// Each queued file gets a random ID from 1000 to 9999, because
					// Math.round(random*8999+1000) spans exactly that range.
					fileInfo.setFileID((int) Math.round(Math.random()*8999+1000));
					fileInfo.setFileName(file.getName());
					fileInfo.setPublicUrl(file.getPath());
					fileInfo.setIsFolder(false);
					fileInfo.setParentID(parentId);
					fileInfo.setFileSize(String.valueOf(file.length()));
					// Source 2 makes serviceUpload use the parent ID set here as the target folder
					// and skip the "added to queue" toast for each file.
					serviceUpload(fileInfo, 2);
				}
			}
		}
		if (fileArrayList != null) {
			for (FileInfo fileInfo : fileArrayList) {
				int childID=fileInfo.getFileID();
				String childName=fileInfo.getFileName();
				File childFile=FileUtil.getChildFile(parentFile, childName);
				uploadFolder(childFile, childID);
			}
		}

	}

	private class upLoadFolderTask extends AsyncTask<String, Integer, Void> {
		String path;
		String fileID;

		@Override
		protected Void doInBackground(String... args) {
			path = args[0];
			fileID = args[1];
			File parentFile=new File(path);
			// The whole recursive walk runs on the worker thread; only the list refill waits for
			// onPostExecute.
			uploadFolder(parentFile, Integer.valueOf(fileID));
			handleErrorEvent("文件夹已经加入到上传队列，请到上传管理查看");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			fillInitData(mNowFolderId);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 建立文件夹任务类
	private class CreateFolderTask extends
			AsyncTask<String, Integer, FileMessage> {
		private String mFileName;
		private Exception mTaskException;
		private RedirectsException redirectsException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.folder_create_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							CreateFolderTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected FileMessage doInBackground(String... name) {
			mFileName = name[0];
			FileMessage msg = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				msg = qm.folderCreate(String.valueOf(mNowFolderId),	mFileName);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(FileMessage msg) {
			mProgressDialog.dismiss();
			if (mTaskException == null && redirectsException == null) {
				if (msg.getCode().equals("1")) {
					FileInfo temp = InfoHelper.getFileInfo(mContext,mNowFolderId);
					FileInfo info = new FileInfo();
					// The new folder is one level deeper than its parent; fillInitData reads this
					// level to decide whether further folders may be created.
					info.setFolderLevel(temp.getFolderLevel()+1);
					info.setFileID(Integer.valueOf(msg.getMessage()));
					info.setIsFolder(true);
					info.setParentID(mNowFolderId);
					info.setCreateTime(StringUtil.getCurrentTime());
					info.setPublicUrl("");
					info.setFileType("");
					info.setFileSize("");
					info.setFileName(msg.getName());
					info.setAccessPwd("");
					info.setStoreFile("");
					InfoHelper.addFileInfo(mContext, info);
					fillInitData(mNowFolderId);
					showToast("建立文件夹成功");
				} else {
					showToast(msg.getMessage());
					// Code "10" on a failed reply opens the login screen and finishes this
					// activity; the other task replies handle it the same way.
					if (msg != null && msg.getCode().equals("10")) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			} else if(redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else {
				showToast("建立文件夹 失败");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 文件重命名任务类
	private class FileRenameTask extends
			AsyncTask<FileInfo, Integer, ReturnMessage> {
		private Exception mTaskException;
		private RedirectsException redirectsException;
		/**
		 * This field hides the activity's fileinfo, so renaming never changes the file that the
		 * share window uses.
		 */
		private FileInfo fileinfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.file_rename_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FileRenameTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(FileInfo... parmas) {
			fileinfo = parmas[0];
			ReturnMessage msg = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				msg = qm.fileEdit(fileinfo, true);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (mTaskException != null) {
					showToast("文件重命名失败");
					mProgressDialog.dismiss();
				} else {
					// The local record is updated only on code "1", but the server's message is
					// shown either way.
					if (msg.getCode().equals("1")) {
						InfoHelper.updateFileInfo(mContext, fileinfo);
						fillInitData(mNowFolderId);
					}
					showToast(msg.getMessage());
					if (msg != null && msg.getCode().equals("10")) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 文件公开设置任务类
	private class FilePublicTask extends
			AsyncTask<FileInfo, Integer, ReturnMessage> {
		private Exception mTaskException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mIsSetPublic) {
				mProgressDialog
						.setMessage(getString(R.string.file_public_logining));
			} else {
				mProgressDialog
						.setMessage(getString(R.string.file_private_logining));
			}
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FilePublicTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(FileInfo... parmas) {
			// This writes the activity-level fileinfo, so SharePopWindow can still find the file
			// after mShareFile is cleared.
			fileinfo = parmas[0];
			ReturnMessage msg = null;
			// The direction comes from the file's current state: no public URL means make it
			// public, otherwise make it private. This replaces the value publicFileInfo stored,
			// and onPostExecute reads the updated flag.
			if (fileinfo.getPublicUrl().equals("")) {
				mIsSetPublic = true;
			} else {
				mIsSetPublic = false;
			}
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				boolean clearpass = false;
				msg = qm.fileEdit(fileinfo, clearpass);
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			if (mTaskException != null) {
				if (mIsSetPublic) {
					showToast("设置公开失败");
				} else {
					showToast("设置私密失败");
				}

				mProgressDialog.dismiss();
			} else {
				// When making a file public, a "1" reply's message is the new public URL, which is
				// stored on the record and used in the share texts.
				if (msg.getCode().equals("1")) {
					if (mIsSetPublic) {
						fileinfo.setPublicUrl(msg.getMessage());
						if (mShareFile != null) {
							mSharestr = getString(R.string.weibo_share)
									+ fileinfo.getPublicUrl();
							mShareSms = "文件：" + fileinfo.getFileName()
									+ " 分享地址：" + fileinfo.getPublicUrl();
							if (!fileinfo.getAccessPwd().equals("")) {
								mShareSms += " 文件提取码："
										+ fileinfo.getAccessPwd();
							}
							if (sharePopWindow != null) {
								sharePopWindow.dismiss();
							}
							sharePopWindow = new SharePopWindow(
									findViewById(R.id.file_view), 2);
							sharePopWindow.showLikeQuickAction(0, 0);
						} else {
							showToast("设置公开成功");
						}
					} else {
						fileinfo.setPublicUrl("");
						showToast("设置私密成功");
					}
					// Changing a folder's setting is followed by a full server reload; a single
					// file is just updated in the local store.
					if (fileinfo.isFolder()) {
						findViewById(R.id.layout_loading).setVisibility(
								View.VISIBLE);
						refreshData();
					} else {
						InfoHelper.updateFileInfo(mContext, fileinfo);
						fillInitData(mNowFolderId);
					}
				} else {
					showToast(msg.getMessage());
				}
				// Cleared on every reply, success or not, so a later toggle from the file menu
				// doesn't open the share window.
				mShareFile = null;
				mProgressDialog.dismiss();
				if (msg != null && msg.getCode().equals("10")) {
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 文件批量公开设置和批量私密设置任务类
	private class FileBatchPublicTask extends
			AsyncTask<String, Integer, ReturnMessage> {
		private Exception mTaskException;
		private RedirectsException redirectsException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mIsSetPublic) {
				mProgressDialog
						.setMessage(getString(R.string.file_public_logining));
			} else {
				mProgressDialog
						.setMessage(getString(R.string.file_private_logining));
			}
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FileBatchPublicTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(String... params) {
			ReturnMessage msg = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				msg = qm.fileShare(mIsSetPublic, mSharePass, params);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (mTaskException != null) {
					if (mIsSetPublic) {
						showToast("设置公开失败");
					} else {
						showToast("设置私密失败");
					}
				} else {
					if (msg.getCode().equals("1")) {
						if (mIsSetPublic) {
							showToast("设置公开成功");
						} else {
							showToast("设置私密成功");
						}
						// On success it leaves edit mode, then reloads everything from the server
						// with the loading view shown.
						changeMode(MODE.VDISK);

						findViewById(R.id.layout_loading).setVisibility(
								View.VISIBLE);
						refreshData();
					} else {
						showToast(msg.getMessage());
					}
					if (msg != null && msg.getCode().equals("10")) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 文件删除任务类
	private class FileDeleteTask extends
			AsyncTask<String, Integer, ReturnMessage> {
		private String[] mFileId;
		private Exception mTaskException;
		private RedirectsException redirectsException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog
					.setMessage(getString(R.string.file_delete_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FileDeleteTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(String... id) {
			// Kept so onPostExecute removes exactly the IDs that were sent.
			mFileId = id;
			ReturnMessage msg = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				msg = qm.fileDelete(mFileId);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (mTaskException != null) {
					showToast("删除文件失败");
					mProgressDialog.dismiss();
				} else {
					if (msg.getCode().equals("1")) {
						// Switching to browse mode refills the list from the updated store, so the
						// deleted rows disappear.
						InfoHelper.deleteFileInfo(mContext, mFileId);
						changeMode(MODE.VDISK);
					}
					showToast(msg.getMessage());
					if (msg != null && msg.getCode().equals("10")) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 文件移动任务类
	private class FileMoveTask extends
			AsyncTask<Integer, Integer, ReturnMessage> {
		private Exception mTaskException;
		private RedirectsException redirectsException;

		private Integer parentIdForMove;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.file_move_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FileMoveTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(Integer... params) {
			parentIdForMove = params[0];
			ReturnMessage msg = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				msg = qm.fileMove(String.valueOf(mMoveFile.getFileID()),
						String.valueOf(parentIdForMove));
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (mTaskException != null) {
					showToast("转移文件失败");
				} else {
					if (msg.getCode().equals("1")) {

						// The local record's parent ID is updated so the file appears under its
						// new folder without a full refresh.
						mMoveFile.setParentID(parentIdForMove);
						InfoHelper.updateFileInfo(mContext, mMoveFile);
						changeMode(MODE.VDISK);
						// changeMode(VDISK) has already refilled the old folder; this call then
						// moves the view to the destination.
						fillInitData(parentIdForMove);
					}
					showToast(msg.getMessage());
					if (msg != null && msg.getCode().equals("10")) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 数据改变的监听器，数据变化时自动刷新列表
	 */
	public class FileInfoObserver extends ContentObserver {

		public FileInfoObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Runs on the handler made in onCreate, so it touches the views on that thread.
			// Refills happen only while browsing and not during a full refresh, since HomeTask
			// refills the list itself when it ends.
			if (mMode == MODE.VDISK && !mIsRefreshTime) {
				fillInitData(mNowFolderId);
			}
		}

	}
}
