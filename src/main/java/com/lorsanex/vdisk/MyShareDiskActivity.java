/*
 * Browses the user's public disks and their files from a local store (InfoHelper), refreshes that
 * store from the server, and lets the user create, rename, delete, share, upload and download
 * items. The three MODE values each show one of three lists: the pull-to-refresh disk list, a
 * check-box list for deleting or sharing, and a browser of local SD card folders for picking
 * uploads. mNowFolderId and mTopFolderId are shared by most methods: when they are equal the
 * screen is at the top level, where items are disks, and otherwise it is inside a disk, where
 * items are files. Each server call runs as an AsyncTask inner class that reuses the one
 * ProgressDialog; on a RedirectsException or a result code of "10" it opens LoginActivity and
 * finishes this activity. Uploads and downloads are passed as Queue entries to the
 * ITransferService held by App.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsanex.vdisk.action.EditTextWatcherListener;
import com.lorsanex.vdisk.adapter.DiskLocaFilelAdapter;
import com.lorsanex.vdisk.adapter.FriRelationAdapter;
import com.lorsanex.vdisk.adapter.MultSelectAdapter;
import com.lorsanex.vdisk.adapter.MyShareDiskAdapter;
import com.lorsanex.vdisk.constant.AppAction;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.exception.NoSdException;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.model.FriendMessage;
import com.lorsanex.vdisk.model.FriendParentMessage;
import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.view.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShareDiskActivity extends BaseActivity {
	private final static String TAG = "MyShareDiskActivity";
	private static final boolean DEBUG = false;
	private Context mContext = null;

	/**
	 * Friend picker popup, created on first use in showConnectPopWindow and then reused;
	 * PublicTask dismisses it after a successful share.
	 */
	private PopupWindow mConnectPop;
	private View vPopupWindow;
	private MyShareDiskAdapter mAdapter;
	private MultSelectAdapter mSelectAdapter = null;
	private DiskLocaFilelAdapter mLocalAdapter = null;
	private FriRelationAdapter mFriAdapter = null;
	private ITransferService mTransferService;

	private ListView mSelectListView;
	private ListView mUploadListView;
	private RelativeLayout mTempView;
	private ListView mPopListView;

	private ProgressDialog mProgressDialog;
	/**
	 * Folder whose contents are listed; 0 means the ids have not been resolved yet, and
	 * changeMode(MYDISK) skips reloading in that case.
	 */
	private int mNowFolderId;
	/**
	 * Id of the entry named "我的公共盘" under the stored top folder; while mNowFolderId equals it, the
	 * user is at the disk level.
	 */
	private int mTopFolderId;
	private PullToRefreshListView mListView;
	/**
	 * Root of local browsing, set each time UPLOAD mode starts; getLocalFileDir leaves out the
	 * Home and Up rows for this path, and the Back key returns to MYDISK from it.
	 */
	private String rootSdcardPath;
	/**
	 * Parent of the last local folder listed; the Back key in UPLOAD mode opens it.
	 */
	private String parentSdcardPath;
	private String mNowLocalPath;

	private Button mUploadbtn;
	/**
	 * Item for a single-item share, set by getFriendList and read by FriendRelationTask,
	 * getStringParam and getFileIds while isPublic is false.
	 */
	private DiskMessage mSelectInfo;
	/**
	 * Item to pre-check in SELECT mode, set by changeToSelect; fillEditData reads its id, so it
	 * must be set before switching to SELECT.
	 */
	private DiskMessage mMultiSelectInfo;
	/**
	 * Items of the folder shown, replaced by fillInitData; click positions in mListView are offset
	 * by one against this list.
	 */
	private ArrayList<DiskMessage> mDataList;
	private List<DiskMessage> mLocalfileList = null;

	private MyDiskListTask mDiskListTask;

	/**
	 * Records whether initPopWidget has inflated the popup view, so it runs only once.
	 */
	private Boolean isInit = false;
	/**
	 * True for a share started from the select list (all checked items), false for a single-item
	 * share through getFriendList.
	 */
	private Boolean isPublic = false;
	/**
	 * List position that fillEditData scrolls to when SELECT mode opens.
	 */
	private int position;

	private MODE mMode = MODE.MYDISK;
	/**
	 * True while MyDiskListTask runs; changeMode ignores every request during that time.
	 */
	private boolean mIsRefreshTime;
	/**
	 * Set when no top folder id is stored yet, so the first finished refresh resolves the folder
	 * ids from the newly saved data.
	 */
	private boolean mFirst;

	/**
	 * The current mode decides which list is visible and how the Back key and title buttons
	 * behave.
	 */
	public enum MODE {
		MYDISK, // 盘列表
		SELECT, // 选择
		UPLOAD; // 上传
	}

	/**
	 * Switches visible lists and fills the new one; the whole call does nothing while a refresh is
	 * running.
	 */
	public void changeMode(MODE mode) {
		if (!mIsRefreshTime) {
			mMode = mode;
			switch (mode) {
			case MYDISK:
				mListView.setVisibility(View.VISIBLE);
				mSelectListView.setVisibility(View.GONE);
				mUploadListView.setVisibility(View.GONE);
				baseView.changeBGNormal();
				// On first start the ids are still 0, so no reload happens here and MyDiskListTask
				// fills the list when it finishes.
				if (mNowFolderId != 0) {
					fillInitData(mNowFolderId);
				}
				break;
			case SELECT:
				mTempView.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mSelectListView.setVisibility(View.VISIBLE);
				mUploadListView.setVisibility(View.GONE);

				baseView.changeBGSelect();
				// The share button appears only at the disk level, since the share calls work on
				// disks.
				if (mNowFolderId == mTopFolderId) {
					baseView.btPublic.setVisibility(View.VISIBLE);
				} else {
					baseView.btPublic.setVisibility(View.GONE);
				}
				fillEditData();
				break;
			case UPLOAD:
				try {
					// Without an SD card the switch stops after a toast, and none of the lists
					// change visibility.
					rootSdcardPath = FileUtil.getSdCardPath();
				} catch (NoSdException e) {
					showToast(e.getMessage() + "无法使用上传服务");
					break;
				}
				mTempView.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mSelectListView.setVisibility(View.GONE);
				mUploadListView.setVisibility(View.VISIBLE);
				baseView.changeBGNormal();
				fillLocalData(rootSdcardPath);
				break;
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// The activity opens with setIsTop(false).
		setIsTop(false);

		setUpViews();
		setUpListeners();

		mAdapter = new MyShareDiskAdapter(mContext);
		mListView.setAdapter(mAdapter);
		// The fields are still at their defaults here, so this always tries the local store first.
		if (mTopFolderId == 0) {
			/*
			 * 判断数据库是否存在topid，如果不存在直接请求网络获取数据库
			 */
			int topId = InfoHelper.getMyDiskTopFileId(mContext);
			// A stored top id means earlier data exists: the public disk folder is found by name
			// among its children, and the last match wins. With no stored id, the ids are resolved
			// only after the network refresh (mFirst).
			if (topId != 0) {
				ArrayList<DiskMessage> fileArrayList = InfoHelper
						.getMyDiskListInfo(mContext, topId);
				for (DiskMessage fileInfo : fileArrayList) {
					if (fileInfo.getFileName().equals("我的公共盘")) {
						mTopFolderId = fileInfo.getFileID();
					}
				}
				mNowFolderId = mTopFolderId;
			} else {
				mFirst = true;
				refreshData();
			}
		}
		changeMode(MODE.MYDISK);
		mFriAdapter = new FriRelationAdapter(mContext);
		// The service may be null; each use below checks for null before calling it.
		App app = (App) mContext.getApplicationContext();
		mTransferService = app.getTransferService();
	}

	/**
	 * Resolves mTopFolderId the same way as onCreate, but allows a null list; when no child has
	 * the fixed name, mTopFolderId keeps its old value and mNowFolderId is set to it.
	 */
	private void getMyDiskFolderId() {
		int topId = InfoHelper.getMyDiskTopFileId(mContext);
		ArrayList<DiskMessage> fileArrayList = InfoHelper.getMyDiskListInfo(
				mContext, topId);
		if (fileArrayList != null) {
			for (DiskMessage fileInfo : fileArrayList) {
				if (fileInfo.getFileName().equals("我的公共盘")) {
					mTopFolderId = fileInfo.getFileID();
				}
			}
			mNowFolderId = mTopFolderId;
		}
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mAdapter.clear();
		}
		// A running earlier task is cancelled so that only the newest response fills the list.
		if (mDiskListTask != null && mDiskListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mDiskListTask.cancel(true);
		}
		mDiskListTask = new MyDiskListTask();
		mDiskListTask.execute();
	}

	private void setUpListeners() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// Position 0 is the pull-to-refresh header, so row n maps to mDataList index n-1.
				// Folders open in place, and image files open a pager; other files do nothing
				// here.
				if (position != 0) {
					DiskMessage info = mDataList.get(position - 1);
					if (info.isFolder()) {
						fillInitData(info.getFileID());
					} else {
						if (FileUtil.checkIsImageFile(info.getFileType())) {
							String[] images = formatUrl(info.getFileID());
							Intent intent = new Intent(MyShareDiskActivity.this,
									ImagePagerActivity.class);
							intent.putExtra(AppAction.IMAGES, images);
							startActivity(intent);
						}
					}
				}
			}
		});
		
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshData();
					}
			});

		mSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicking the row's check box, instead of setting its state, lets the check box's
				// own listener record the choice.
				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.select_checkbox);
				checkBox.performClick();
			}
		});

		// Each row keeps its path in the file name view's tag. Tapping a folder lists that folder,
		// and tapping a file is handed to fillLocalData as well.
		mUploadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.file_name);
				fillLocalData(tv.getTag().toString());
			}
		});

		baseView.selectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Rows are made with getView(index, null, null), so the checks are set
							// on new, unshown row views; notifyDataSetChanged then redraws the
							// visible rows from the adapter's data.
							for (int index = 0; index < mSelectAdapter
									.getCount(); index++) {
								View view = mSelectAdapter.getView(index, null,
										null);
								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.select_checkbox);
								checkBox.setChecked(true);
							}
						} else {
							for (int index = 0; index < mSelectAdapter
									.getCount(); index++) {
								View view = mSelectAdapter.getView(index, null,
										null);
								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.select_checkbox);
								checkBox.setChecked(false);
							}
						}

						mSelectAdapter.notifyDataSetChanged();
					}
				});

		baseView.btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Integer> fileIdList = mSelectAdapter.getCheckList();

				if (fileIdList.size() > 0) {
					Dialog dg = new AlertDialog.Builder(mContext)
							.setTitle(mContext.getString(R.string.file_delete_tip))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(
									mContext.getString(R.string.file_delete_tip_content))
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
								
												// At the disk level the checked ids are disks and go
												// to the disk delete call; inside a disk they are
												// files.
												if (mNowFolderId == mTopFolderId) {
													deleteDiskInfo(fileIdList);
												} else {
													deleteFileInfo(fileIdList);
												}
											}
									}).setNegativeButton("取消", null).create();
					dg.show();
				} else {
					showToast("没有选中项，操作无法完成");
				}
			}
		});

		baseView.btPublic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Integer> fileIdList = mSelectAdapter.getCheckList();
				if (fileIdList.size() > 0) {
					// Marks a multi-item share, so the friend list starts unchecked and PublicTask
					// sends every checked id.
					isPublic = true;
					FriendRelationTask task = new FriendRelationTask();
					task.execute();
				} else {
					showToast("没有选中项，操作无法完成");
				}
			}
		});

		mUploadbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// fillInitData makes this button clickable only inside a disk.
				changeMode(MODE.UPLOAD);
			}
		});

	}

	private void setUpViews() {
		setView(R.layout.mysharedisk);
		baseView.ibBack.setVisibility(View.VISIBLE);
		baseView.ibRight.setBackgroundResource(R.drawable.button_create);
		baseView.ibRight.setVisibility(View.VISIBLE);

		mListView = (PullToRefreshListView) findViewById(R.id.disk_list);
		mSelectListView = (ListView) findViewById(R.id.list_select);
		mUploadListView = (ListView) findViewById(R.id.list_upload);

		mSelectListView.setVisibility(View.GONE);
		mUploadListView.setVisibility(View.GONE);

		mListView.setDividerHeight(0);
		mSelectListView.setDividerHeight(0);
		mUploadListView.setDividerHeight(0);

		// Placeholder for an empty disk list. It is added next to mListView in the same parent and
		// made its empty view, so the list shows it only when the adapter has no rows.
		mTempView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.file_list_no, null);
		mTempView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup parent = (ViewGroup) mListView.getParent();
		parent.addView(mTempView);
		mTempView.setVisibility(View.GONE);
		mListView.setEmptyView(mTempView);

		mUploadbtn = (Button) findViewById(R.id.upload_btn);

		// One dialog is shared by all tasks; each task's onPreExecute sets its own message and a
		// cancel listener that cancels that task.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	public void modifyFile(final DiskMessage mInfo) {
		
		// The name is checked after removing special characters and must keep 1 to 40 characters:
		// "a/b" becomes "ab" and passes, while "???" becomes empty and fails. The task is given
		// mInfo with its name unchanged.
		if (StringUtil.checkLength(mInfo.getFileName()
				.replaceAll("&", "").replaceAll("#", "").replaceAll("%", "")
				.replaceAll("!", "").replaceAll("@", "").replace("$", "")
				.replace("^", "").replace("<", "").replace(">", "")
				.replace("|", "").replace("/", "").replace("\\", "")
				.replace("*", "").replace("?", ""), 1, 40)) {
			ModifyFileTask modifyTask = new ModifyFileTask();
			modifyTask.execute(mInfo);
		} else {
			showToast(R.string.createFolder_check);
		}
	}

	/**
	 * Shows a folder from the local store and sets the title bar and both buttons to match the
	 * level.
	 */
	public synchronized void fillInitData(int folderId) {
		mNowFolderId = folderId;
		// Inside a disk the right button and the bottom button start uploads; at the disk level
		// the right button creates a disk and the bottom button only shows a hint.
		if (mNowFolderId != mTopFolderId) {
			mUploadbtn.setClickable(true);
			mUploadbtn.setText("上传");
			baseView.ibRight.setBackgroundResource(R.drawable.disk_upload_selector);
		} else {
			mUploadbtn.setClickable(false);
			mUploadbtn.setText("右上角创建公共盘哦");
			baseView.ibRight.setBackgroundResource(R.drawable.button_create);
		}
		ArrayList<DiskMessage> fileArrayList = InfoHelper.getMyDiskListInfo(
				mContext, folderId);
		// The old list is emptied before the reference moves to the list just read from the store.
		if (mDataList != null && mDataList.size() > 0) {
			mDataList.clear();
		}
		mDataList = fileArrayList;
		// Items are copied into a Group because the adapter's addAll takes that type.
		Group<DiskMessage> fileList = new Group<DiskMessage>();
		if (mDataList != null) {
			for (DiskMessage info : mDataList) {
				fileList.add(info);
			}
		}
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mAdapter.clear();
		}
		mAdapter.addAll(fileList);
		mAdapter.notifyDataSetChanged();

		String title;
		// The title is the stored name of the open folder; at the top level, or when no record is
		// found, the default title is used.
		if (mNowFolderId == mTopFolderId) {
			title = getString(R.string.disk_default_title);
		} else {
			DiskMessage info = InfoHelper.getMyDiskFileInfo(mContext, mNowFolderId);
			if (info != null) {
				title = info.getFileName();
			} else {
				title = getString(R.string.disk_default_title);
			}
		}
		setTitleBar(title);
	}

	/**
	 * Builds a new select adapter from mDataList in which only mMultiSelectInfo is checked, and
	 * clears the check flag on every other item.
	 */
	private void fillEditData() {
		Group<DiskMessage> fileList = new Group<DiskMessage>();
		if (mDataList != null) {
			for (DiskMessage info : mDataList) {
				if (info.getFileID() == mMultiSelectInfo.getFileID()) {
					info.setIsCheck(true);
				} else {
					info.setIsCheck(false);
				}
				fileList.add(info);
			}
		}
		if (mSelectAdapter != null && mSelectAdapter.getCount() > 0) {
			mSelectAdapter.clear();
		}

		mSelectAdapter = new MultSelectAdapter(mContext);
		mSelectAdapter.addAll(fileList);
		mSelectListView.setAdapter(mSelectAdapter);
		mSelectListView.requestFocusFromTouch();
		mSelectListView.setSelection(position);
		mSelectListView.setVisibility(View.VISIBLE);
	}

	public void fillLocalData(String path) {
		// The right title button is hidden while browsing local files.
		baseView.ibRight.setVisibility(View.INVISIBLE);
		try {
			// Every path is passed to FileUtil.openFile first; a false result or an exception only
			// shows a toast, and listing goes on.
			if (!FileUtil.openFile(mContext, path)) {
				showToast("文件不存在");
			}
		} catch (Exception e) {
			showToast("文件打开失败");
		}

		if (mLocalfileList != null && mLocalfileList.size() > 0) {
			mLocalfileList.clear();
		}
		// getLocalFileDir returns null for a file path or an unreadable folder, so the screen
		// keeps its current listing in those cases.
		mLocalfileList = getLocalFileDir(path);
		if (mLocalfileList != null) {
			Group<DiskMessage> fileList = new Group<DiskMessage>();
			if (mLocalfileList != null) {
				for (DiskMessage info : mLocalfileList) {
					fileList.add(info);
				}
			}
			if (mLocalAdapter != null && mLocalAdapter.getCount() > 0) {
				mLocalAdapter.clear();
			}
			mLocalAdapter = new DiskLocaFilelAdapter(mContext);
			mLocalAdapter.addAll(fileList);
			mUploadListView.setAdapter(mLocalAdapter);
			mUploadListView.setVisibility(View.VISIBLE);
			setTitleBar("本地文件");
			baseView.ibBack.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lists one local folder as DiskMessage rows whose publicUrl holds each row's path; the click
	 * listener reads that path back from the row's tag.
	 */
	private List<DiskMessage> getLocalFileDir(String filePath) {
		// Recorded before any check, so mNowLocalPath names the last path asked for even when null
		// is returned.
		mNowLocalPath = filePath;
		List<DiskMessage> localFileList = new ArrayList<DiskMessage>();
		File folder;
		File[] files;
		boolean isDirectory;
		try {
			folder = new File(filePath);
			files = FileUtil.typeOrder(folder);
			isDirectory = folder.isDirectory();
		} catch (Exception e) {
			return null;
		}
		if (!isDirectory) {
			return null;
		} else if (files == null) {
			return null;
		} else {
			// Below the root, two navigation rows come first: "首页" points to rootSdcardPath and
			// "上层" to the parent. For "/sdcard/a/b", the second row holds "/sdcard/a", and
			// parentSdcardPath is set to it for the Back key.
			if (!filePath.equals(rootSdcardPath)) {
				DiskMessage fileVo = new DiskMessage();
				DiskMessage fileVoUp = new DiskMessage();
				fileVo.setFileName("首页");
				fileVoUp.setFileName("上层");
				fileVo.setPublicUrl(rootSdcardPath);
				fileVoUp.setPublicUrl(folder.getParent());
				parentSdcardPath = folder.getParent();
				fileVo.setIsFolder(true);
				fileVoUp.setIsFolder(true);
				// setIsShow(false) on the two navigation rows, true on real entries.
				fileVo.setIsShow(false);
				fileVoUp.setIsShow(false);
				localFileList.add(fileVo);
				localFileList.add(fileVoUp);
			}
			int icount = files.length;
			for (int i = 0; i < icount; i++) {
				File file = files[i];
				DiskMessage fileVo = new DiskMessage();
				fileVo.setFileName(file.getName());
				fileVo.setPublicUrl(file.getPath());

				if (file.isFile()) {
					fileVo.setIsFolder(false);
					fileVo.setIsShow(true);

					// Size is kept as a decimal string of bytes; serviceUpload rejects the value
					// "0" and parses it with Long.valueOf.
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
	 * Queues a local file for upload into the open folder. The checks run in order: non-empty
	 * file, network connected, Wi-Fi rule, and not already queued by the same local path.
	 */
	public void serviceUpload(DiskMessage info) {
		if (info == null || info.getFileSize().equals("0")) {
			handleErrorEvent("空文件不能上传！");
			return;
		}
		if (!ActivityUtil.isNetworkConnected(this)) {
			handleErrorEvent("网络未连接，不能进行上传操作");
			return;
		}
		SharedPreferencesUtil shared = new SharedPreferencesUtil(mContext);
		// The "onlywifi" setting defaults to true, so uploads without Wi-Fi are blocked unless the
		// user turned it off; when it is off, the next check only warns and continues.
		boolean onlywifi = shared.isActive("onlywifi", true);
		if (!ActivityUtil.isWifiEnabled(this) && onlywifi) {
			handleErrorEvent("WIFI未打开，不能进行上传操作");
			return;
		}
		if (!ActivityUtil.isWifiEnabled(this) && !onlywifi) {
			handleErrorEvent("WIFI未打开，上传会消耗您的流量！");
		}
		String nowpath = info.getPublicUrl();
		List<Queue> queueList = null;
		try {
			if (mTransferService != null) {
				queueList = mTransferService.getQueueList();
			}
		} catch (RemoteException e) {

		}
		if (queueList != null) {
			for (Queue q : queueList) {
				if (nowpath.equals(q.getLocalPath())) {
					handleErrorEvent("上传列表中已存在此文件");
					return;
				}
			}
		}
		// Flag 0 marks an upload (downloads use 1), endTime holds the marker "disk", and url holds
		// the target folder id as text.
		Queue queue = new Queue();
		queue.setId(info.getFileID());
		queue.setFlag(0);
		queue.setStartTime(StringUtil.getCurrentTime());
		queue.setEndTime("disk");
		// This toast is shown before the service is called, whatever that call does.
		handleErrorEvent("已经加入到上传队列，请到上传管理查看");
		queue.setUrl(String.valueOf(mNowFolderId));
		queue.setLocalPath(info.getPublicUrl());
		String str = info.getPublicUrl();
		String end = "";
		// Extension is the text after the last '/' and then after the last '.', lowercased:
		// "/sd/a/Photo.JPG" gives "jpg". A name with no dot gives the whole name, because
		// lastIndexOf returns -1 and the substring starts at 0.
		if (!StringUtil.isEmpty(str)) {
			String name = str.substring(str.lastIndexOf("/") + 1);
			end = name.substring(name.lastIndexOf(".") + 1, name.length())
					.toLowerCase();
		}
		queue.setFileType(end);
		queue.setFileLength(Long.valueOf(info.getFileSize()));
		queue.setTransferSize(0L);
		queue.setStatus(0);
		try {
			if (mTransferService != null) {
				mTransferService.upload(queue);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Checks SD card, network and the same Wi-Fi rule as uploads, then passes the item to
	 * checkIfCopy, which queues it.
	 */
	public void serviceDownload(DiskMessage info) {
		if (info == null) {
			return;
		}
		try {
			FileUtil.getSdCardPath();
		} catch (NoSdException e) {
			showToast(e.getMessage() + "不能进行下载操作");
			return;
		}
		if (!ActivityUtil.isNetworkConnected(this)) {
			showToast("网络未连接，不能进行下载操作");
			return;
		}
		SharedPreferencesUtil shared = new SharedPreferencesUtil(mContext);
		boolean onlywifi = shared.isActive("onlywifi", true);
		if (!ActivityUtil.isWifiEnabled(this) && onlywifi) {
			showToast("WIFI未连接，不能进行下载操作");
			return;
		}
		if (!ActivityUtil.isWifiEnabled(this) && !onlywifi) {
			showToast("WIFI未连接，下载会消耗您的流量！");
		}
		checkIfCopy(info);
	}

	/**
	 * The first queue entry with the same file id ends the search. If its local file exists the
	 * user is asked before overwriting; otherwise it is restarted at once. Status 6 with transfer
	 * size 0 sends it again from the start.
	 */
	private void checkIfCopy(final DiskMessage info) {
		SharedPreferencesUtil shared = new SharedPreferencesUtil(mContext);
		List<Queue> queueList = null;
		try {
			if (mTransferService != null) {
				queueList = mTransferService.getQueueList();

			}
		} catch (RemoteException e1) {
		}
		if (queueList != null) {
			for (final Queue q : queueList) {

				if (q.getId() == info.getFileID()) {
					if (FileUtil.checkIsExist(q.getLocalPath())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("提示");
						builder.setMessage(info.getFileName()
								+ "已经文件存在,确定要覆盖已下载的文件吗?");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										q.setTransferSize(0L);
										q.setStatus(6);
										try {
											if (mTransferService != null) {
												mTransferService.download(q);
											}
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
					} else if (!FileUtil.checkIsExist(q.getLocalPath())) {
						q.setTransferSize(0L);
						q.setStatus(6);
						try {
							if (mTransferService != null) {
								mTransferService.download(q);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return;
					}
				}
			}
		}
		// New downloads go to AppSetting.LOCALPATH followed by the stored user name, with the
		// item's name as the file name.
		String folder = AppSetting.LOCALPATH + shared.readString("username");
		String filename = folder + "/" + info.getFileName();
		// A name such as "../x" resolves outside the user's folder and is refused before anything
		// is queued.
		if (!isInsideFolder(folder, filename)) {
			showToast("文件名不合法，不能进行下载操作");
			return;
		}
		showToast("已经加入到下载队列，请到下载管理查看");
		// Flag 1 marks a download, endTime holds the marker "fromDisk", and url holds the item's
		// store file value.
		Queue queue = new Queue();
		queue.setId(info.getFileID());
		queue.setFlag(1);
		queue.setStartTime(StringUtil.getCurrentTime());
		queue.setEndTime("fromDisk");
		queue.setUrl(info.getStoreFile());
		queue.setLocalPath(filename);
		queue.setFileType(info.getFileType());
		queue.setFileLength(Long.valueOf(info.getFileSize()));
		queue.setTransferSize(0L);
		queue.setStatus(0);
		try {
			if (mTransferService != null) {
				mTransferService.download(queue);
			}
		} catch (RemoteException e) {
		}

	}

	/**
	 * Compares canonical paths so that "..", "." and links are resolved first. With folder "/d/u",
	 * a name of "a/../../v" resolves to "/d/v" and fails. Adding the separator also rejects a
	 * sibling such as "/d/u2", which plain startsWith would accept.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {
		// 0 is the left button, which acts as back: inside a disk it jumps straight to the top
		// level instead of going one level up; at the top it finishes the activity; in SELECT and
		// UPLOAD it returns to MYDISK.
		if (leftOrRight == 0) {
			switch (mMode) {
			case MYDISK:
				if (mNowFolderId != mTopFolderId) {
					fillInitData(mTopFolderId);
					return;
				} else {
					finish();
				}
				return;
			case SELECT:
				changeMode(MODE.MYDISK);
				return;
			case UPLOAD:
				changeMode(MODE.MYDISK);
				return;
			}
		}

		// 1 is the right button: at the disk level it asks for a new disk name, and inside a disk
		// it opens UPLOAD mode.
		if (leftOrRight == 1) {
			if (mNowFolderId == mTopFolderId) {
				final EditText textView = new EditText(mContext);
				// The input is capped at 40 characters, and on confirm the same characters as in
				// modifyFile are removed and the result must keep 1 to 40 characters.
				textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
				textView.addTextChangedListener(new EditTextWatcherListener(textView));
				Dialog dg = new AlertDialog.Builder(mContext)
						.setTitle(getString(R.string.disk_create_tip))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(textView)
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String foldername = textView.getText()
												.toString().trim()
												.replaceAll("&", "")
												.replaceAll("#", "")
												.replaceAll("%", "")
												.replaceAll("!", "")
												.replaceAll("@", "")
												.replace("$", "")
												.replace("^", "")
												.replace("<", "")
												.replace(">", "")
												.replace("|", "")
												.replace("/", "")
												.replace("\\", "")
												.replace("*", "")
												.replace("?", "");
										if (StringUtil.checkLength(foldername, 1, 40)) {
											CreateDiskTask createFolderTask = new CreateDiskTask();
											createFolderTask.execute(foldername);
										} else {
											showToast(R.string.createFolder_check);
										}
									}
								})
						.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				dg.show();
			} else {
				changeMode(MODE.UPLOAD);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same as the left title button, except that UPLOAD walks up local folders until
		// rootSdcardPath before returning to MYDISK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (mMode) {
			case MYDISK:
				if (mNowFolderId != mTopFolderId) {
					fillInitData(mTopFolderId);
					return true;
				} else {
					finish();
				}
				return true;
			case SELECT:
				changeMode(MODE.MYDISK);
				return true;
			case UPLOAD:
				// The catch also covers mNowLocalPath still being null, which happens when the
				// switch to UPLOAD stopped because no SD card was found; Back then returns to
				// MYDISK.
				try {
					if (!mNowLocalPath.equals(rootSdcardPath)) {
						fillLocalData(parentSdcardPath);
					} else {
						changeMode(MODE.MYDISK);
					}
				} catch (Exception e) {
					changeMode(MODE.MYDISK);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Converts the checked disk ids to strings and starts one delete task for all of them; an
	 * empty list starts nothing.
	 */
	public void deleteDiskInfo(List<Integer> fileIdList) {

		int icount = fileIdList.size();
		if (icount > 0) {
			String[] idList = new String[fileIdList.size()];
			MultiDeleteDiskTask multiDeleteTask = new MultiDeleteDiskTask();
			for (int i = 0; i < icount; i++) {
				idList[i] = String.valueOf(fileIdList.get(i));
			}
			multiDeleteTask.execute(idList);
		}
	}

	/**
	 * Same as deleteDiskInfo but for files inside a disk, through the file delete call.
	 */
	public void deleteFileInfo(List<Integer> fileIdList) {

		int icount = fileIdList.size();
		if (icount > 0) {
			String[] idList = new String[fileIdList.size()];

			MultiDeleteFileTask multiDeleteTask = new MultiDeleteFileTask();
			for (int i = 0; i < icount; i++) {
				idList[i] = String.valueOf(fileIdList.get(i));
			}
			multiDeleteTask.execute(idList);
		}
	}

	/**
	 * Single-item share: isPublic is cleared, so the friend list is pre-checked from this item's
	 * existing friends.
	 */
	public void getFriendList(DiskMessage mSelectInfo) {
		// The stored item is read later by FriendRelationTask, getStringParam and getFileIds.
		this.mSelectInfo = mSelectInfo;
		isPublic = false;
		FriendRelationTask task = new FriendRelationTask();
		task.execute();
	}

	/**
	 * Only stores the item and position; the caller must then switch to SELECT, where fillEditData
	 * reads both.
	 */
	public void changeToSelect(DiskMessage mSelectInfo, int position) {
		mMultiSelectInfo = mSelectInfo;
		this.position = position;
	}

	/**
	 * Creates a disk under mTopFolderId. On success it writes a local record so the list shows the
	 * new disk without a refresh.
	 */
	private class CreateDiskTask extends
			AsyncTask<String, Integer, ReturnMessage> {
		private RedirectsException redirectsException;
		private Exception mTaskException;

		private String mFileName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.folder_create_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							CreateDiskTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(String... name) {
			mFileName = name[0];
			App app = (App)mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try{
				return qm.createDisk(String.valueOf(mTopFolderId), mFileName);
			}catch(RedirectsException e){
				redirectsException = e;
			}catch (Exception e) {
				mTaskException = e;
			}
			return null;		
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if(mTaskException == null && redirectsException == null){			
				// Code "1" means success, and the message then holds the new id, which
				// Integer.valueOf parses. The local record gets folder level 2, status 30 and the
				// open folder as parent.
				if (msg.getCode().equals("1")) {
					DiskMessage info = new DiskMessage();
					info.setFolderLevel(2);
					info.setFileID(Integer.valueOf(msg.getMessage()));
					info.setIsFolder(true);
					info.setParentID(mNowFolderId);
					info.setCreateTime(StringUtil.getCurrentTime());
					info.setPublicUrl("");					
					info.setFileType("");
					info.setFileSize("");
					info.setFileName(mFileName);
					info.setAccessPwd("");
					info.setStoreFile("");
					info.setStatus(30);
					InfoHelper.addDiskInfo(mContext, info);
					fillInitData(mNowFolderId);
					showToast("创建公共盘成功");
				} else {
					showToast(msg.getMessage());
					if (msg != null && msg.getCode().equals("10")) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}else if(redirectsException != null){
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else{
				showToast("建立公共盘失败");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Loads the user's friends and shows them in the popup for choosing who to share with.
	 */
	private class FriendRelationTask extends
			AsyncTask<Void, Integer, FriendParentMessage> {
		private RedirectsException redirectsException;
		private Exception mTaskException;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.disk_friend_relationship));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FriendRelationTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected FriendParentMessage doInBackground(Void... params) {
			App app = (App)mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try{
				// Friends are requested for the user name stored in shared preferences.
				return qm.getFriendRelation(new SharedPreferencesUtil(mContext).readString("username"));
			}catch(RedirectsException e){
				redirectsException = e;
			}catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(FriendParentMessage msg) {
			mProgressDialog.dismiss();
			if(redirectsException != null){
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else if(mTaskException != null) {
				showToast("获取好友列表失败");
				mProgressDialog.dismiss();
			}else{
				// This call reports success with code "200", where the other tasks use "1".
				if (msg.getCode().equals("200")) {
					List<FriendMessage> friList = msg.getRelationList();
					// For a single item, its friendNames value is read as a JSON array of objects
					// with a "friendName" field, and friends with those names start checked. Text
					// that does not parse leaves every friend unchecked.
					if (!isPublic) {
						String friendString = mSelectInfo.getFriendNames();
						if (friendString != null) {
							JSONArray jsonArray = null;
							List<String> group = new ArrayList<String>();
							try {
								jsonArray = new JSONArray(friendString);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = (JSONObject) jsonArray
											.opt(i);
									try {
										group.add(object.getString("friendName"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								for (int i = 0; i < friList.size(); i++) {
									for (String name : group) {
										if (friList.get(i).getName().equals(name)) {
											friList.get(i).setIsCheck(true);
										}
									}

								}
							}
						}
					}
					if (mFriAdapter != null && mFriAdapter.getCount() > 0) {
						mFriAdapter.clear();
					}
					// The popup view must exist before it is shown; initPopWidget binds
					// mFriAdapter to it once, so later runs only change that adapter's contents.
					if (!isInit) {
						initPopWidget(mContext);
					}
					mFriAdapter.addAll(friList);
					mFriAdapter.notifyDataSetChanged();
					showConnectPopWindow(mContext, mListView);
				}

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

	/**
	 * Renames an item: folders go through modifyDisk and files through modifyFile.
	 */
	private class ModifyFileTask extends
			AsyncTask<DiskMessage, Integer, ReturnMessage> {
		private RedirectsException redirectsException;
		private Exception mTaskException;
		private DiskMessage mInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.file_rename_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							ModifyFileTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(DiskMessage... params) {
			mInfo = params[0];
			App app = (App)mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try{
				if (mInfo.isFolder()) {
					return qm.modifyDisk(String.valueOf(mInfo.getFileID()),
							mInfo.getFileName());
				} else {
					return qm.modifyFile(String.valueOf(mInfo.getFileID()),
							mInfo.getFileName());
				}
			}catch(RedirectsException e){
				redirectsException = e;
			}catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if(redirectsException != null){
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else if(mTaskException != null){
				showToast("重命名失败");
				mProgressDialog.dismiss();
			}else{
				// On success the local record is updated from mInfo and the open folder is
				// reloaded; the server message is shown either way.
				if (msg.getCode().equals("1")) {
					InfoHelper.updateDiskAndFileInfo(mContext, mInfo);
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

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Downloads the whole disk tree, saves it locally and redraws the open folder from the store.
	 */
	private class MyDiskListTask extends
			AsyncTask<String, Integer, Group<DiskMessage>> {
		private RedirectsException redirectsException;
		private Exception mTaskException;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.disk_list_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							MyDiskListTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected Group<DiskMessage> doInBackground(String... form) {
			App app = (App)mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			// Set from the background thread; it is cleared in onPostExecute or onCancelled.
			mIsRefreshTime = true;
			try{
				return qm.getAllDiskFileList();
			}catch(RedirectsException e){
				redirectsException = e;
			}catch(Exception e){
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<DiskMessage> disklist) {
			if (mContext == null) {
				return;
			}
			// A cancelled task only closes the dialog and the refresh header; refreshData has
			// already started a newer task.
			if (isCancelled()) {
				mProgressDialog.dismiss();
				mListView.onRefreshComplete();
				return;
			}
			mProgressDialog.dismiss();
			if(redirectsException != null){
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else{
				// Other errors still fall through, so the list is redrawn from whatever the store
				// already holds.
				if(mTaskException != null){
					showToast("取得同步盘列表失败");	
				}
				if (disklist != null) {
					try {
						InfoHelper.saveAllMyDiskInfo(mContext, disklist);
					} catch (Exception e) {
					}
				}

				// On first start this resolves mTopFolderId and mNowFolderId from the data just
				// saved, before the folder is drawn.
				if (mFirst) {
					getMyDiskFolderId();
				}
				fillInitData(mNowFolderId);
				mIsRefreshTime = false;
				mFirst = false;
				mListView.onRefreshComplete();
			}
						
		}

		@Override
		protected void onCancelled() {
			mListView.onRefreshComplete();
			mIsRefreshTime = false;
			super.onCancelled();
		}
	}

	/**
	 * Deletes the checked files. On code "1" the ids are removed from the local store and MYDISK
	 * mode reloads the folder.
	 */
	private class MultiDeleteFileTask extends
			AsyncTask<String, Integer, ReturnMessage> {
		private RedirectsException redirectsException;
		private Exception mTaskException;
		
		private String[] mFileId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.file_delete_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialog) {
							MultiDeleteFileTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		
		@Override
		protected ReturnMessage doInBackground(String... id) {
			mFileId = id;
			App app = (App)mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try{
				return qm.multiFileDelete(mFileId);
			}catch(RedirectsException e){
				redirectsException = e;
			}catch(Exception e){
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if(redirectsException != null){
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else if(mTaskException != null){
				showToast("删除文件失败");
				mProgressDialog.dismiss();
			}else{
				if (msg.getCode().equals("1")) {
					InfoHelper.deleteDiskInfo(mContext, mFileId);
					changeMode(MODE.MYDISK);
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

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Same flow as MultiDeleteFileTask, but uses the disk delete call.
	 */
	private class MultiDeleteDiskTask extends
			AsyncTask<String, Integer, ReturnMessage> {
		private RedirectsException redirectsException;
		private Exception mTaskException;
		
		private String[] mFileId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.file_delete_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							MultiDeleteDiskTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}
		
		@Override
		protected ReturnMessage doInBackground(String... id) {
			mFileId = id;
			App app = (App)mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try{
				return qm.multiDiskDelete(mFileId);
			}catch(RedirectsException e){
				redirectsException = e;
			}catch(Exception e){
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if(redirectsException != null){
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else if(mTaskException != null){
				showToast("删除文件失败");
				mProgressDialog.dismiss();
			}else{
				if (msg.getCode().equals("1")) {
					InfoHelper.deleteDiskInfo(mContext, mFileId);
					changeMode(MODE.MYDISK);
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

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}


	/**
	 * Sends the share choice. With at least one friend checked it makes the items public to those
	 * friends; with none checked it makes them private.
	 */
	private class PublicTask extends
			AsyncTask<Void, Integer, ReturnMessage> {
		private RedirectsException redirectsException;
		private Exception mTaskException;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog
					.setMessage(getString(R.string.bar_public));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							PublicTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(Void... params) {
			App app = (App)mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try{

				// countID tells how many leading entries of the parameter array are file ids: a
				// multi-item share of disks 5 and 7 with friends "a" and "b" sends 2 and
				// ["5","7","a","b"], while a single share sends 1.
				if (mFriAdapter.getCheckList().size() > 0) {
					String[] parems = getStringParam();
					int countID;
					if (isPublic) {
						countID = mSelectAdapter.getCheckList().size();
					} else {
						countID = 1;
					}				
					return qm.multiPublicDisk(countID, parems);
				} else {
					String[] parems = getFileIds();
					return qm.multiPrivateDisk(parems);
				}
			}catch(RedirectsException e){
				redirectsException = e;
			}catch(Exception e){
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if(redirectsException != null){
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			}else if(mTaskException != null){
				showToast("公开或私密失败");
				mProgressDialog.dismiss();
			}else{
				// On success the popup closes, isPublic is reset for the next single share, and
				// the disk list is shown and refreshed from the server.
				if (msg.getCode().equals("1")) {
					showToast(msg.getMessage());
					mConnectPop.dismiss();
					isPublic = false;
					changeMode(MODE.MYDISK);
					refreshData();
				}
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

	/**
	 * Builds file ids followed by the checked friend names in one array, each id as a decimal
	 * string. The ids come from the select list or, for a single share, from mSelectInfo alone.
	 */
	private String[] getStringParam() {
		List<Integer> fileIdList = new ArrayList<Integer>();
		if (isPublic) {
			fileIdList = mSelectAdapter.getCheckList();
		} else {
			fileIdList.add(mSelectInfo.getFileID());
		}
		List<String> nameList = mFriAdapter.getCheckList();
		int icount = fileIdList.size() + nameList.size();
		String[] idList = new String[icount];
		int i = 0;
		int j = 0;
		for (i = 0; i < fileIdList.size(); i++) {
			idList[i] = String.valueOf(fileIdList.get(i));
		}
		i = fileIdList.size();
		while (i < icount) {
			idList[i] = String.valueOf(nameList.get(j));
			i++;
			j++;
		}

		return idList;
	}

	/**
	 * File ids only, used when no friend is checked, taken from the same source as in
	 * getStringParam.
	 */
	private String[] getFileIds() {
		List<Integer> fileIdList = new ArrayList<Integer>();
		String[] idList;
		if (isPublic) {
			fileIdList = mSelectAdapter.getCheckList();
			int icount = fileIdList.size();
			idList = new String[icount];
			for (int i = 0; i < icount; i++) {
				idList[i] = String.valueOf(fileIdList.get(i));
			}
		} else {
			idList = new String[1];
			idList[0] = String.valueOf(mSelectInfo.getFileID());
		}

		return idList;
	}

	/**
	 * Inflates the friend list layout and binds it to mFriAdapter; FriendRelationTask calls this
	 * only while isInit is false.
	 */
	private void initPopWidget(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vPopupWindow = inflater.inflate(R.layout.disk_friend_list, null, false);
		mPopListView = (ListView) vPopupWindow.findViewById(R.id.friend_list);
		mPopListView.setDividerHeight(0);
		mPopListView.setAdapter(mFriAdapter);
		isInit = true;
	}

	/**
	 * Creates the full-screen, focusable popup on first use. The Back and OK buttons get new
	 * listeners on every call, and the popup is shown centered over parent only when it is not
	 * already visible.
	 */
	public void showConnectPopWindow(Context context, View parent) {
		if (mConnectPop == null) {
			mConnectPop = new PopupWindow(vPopupWindow, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, true);
		}
		Button mFriback = (Button) vPopupWindow.findViewById(R.id.bt_back);
		Button mFriOk = (Button) vPopupWindow.findViewById(R.id.bt_ok);

		mFriback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConnectPop.dismiss();
			}
		});

		mFriOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PublicTask task = new PublicTask();
				task.execute();
			}
		});

		if (!mConnectPop.isShowing()) {
			mConnectPop.setBackgroundDrawable(new BitmapDrawable());
			mConnectPop.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}

	}

	/**
	 * Builds image addresses for the pager: the tapped file first, then every other image in
	 * mDataList in list order, each made from a fixed base address plus the file id. Tapping id 9
	 * in a folder with images 3, 9 and 12 gives the ids 9, 3, 12.
	 */
	private String[] formatUrl(int id) {
		String base_url = "http://vdisk.vendor.example/vdiskapi/vdisk/control/pvFileDownload.do?interface=1&fid=";
		List<String> uriList = new ArrayList<String>();
		uriList.add(base_url + id);
		for (DiskMessage tempInfo : mDataList) {
			if (tempInfo.getFileID() != id) {
				if (FileUtil.checkIsImageFile(tempInfo.getFileType())) {
					uriList.add(base_url + tempInfo.getFileID());
				}
			}
		}

		String[] images = new String[uriList.size()];
		for (int i = 0; i < uriList.size(); i++) {
			images[i] = uriList.get(i);
		}

		return images;
	}
}
