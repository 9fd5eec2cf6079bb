/*
 * Lists friends' shared disk folders and their files, and in a second mode lists the SD card so a
 * local file can be queued for upload into the current folder; downloads are queued the same way
 * through a transfer service. On start the folder list is read from the InfoHelper cache, or
 * FriendDiskListTask fetches it through QuareManager, saves it to the cache, and fillInitData
 * redraws the current folder from that cache. mNowFolderId and mTopFolderId track where the user
 * is, with id 1 as the top-level folder list. mIsRefreshTime blocks mode switches while a fetch
 * runs. mMode decides what the title buttons and the back key do.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsanex.vdisk.adapter.FriendDiskLocalFileAdapter;
import com.lorsanex.vdisk.adapter.FriendsDiskAdapter;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.exception.NoSdException;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.model.Group;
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
import java.util.ArrayList;
import java.util.List;

public class FriendShareDiskActivity extends BaseActivity {

	private static final String TAG = "FriendShareDiskActivity";

	private static final boolean DEBUG = false;

	/**
	 * FRIENDDISK shows the pull-to-refresh remote list; UPLOAD hides it and shows the plain local
	 * file list instead.
	 */
	public enum MODE {
		FRIENDDISK, UPLOAD
	}

	private ProgressDialog mProgressDialog;

	private FriendsDiskAdapter mAdapter;

	private PullToRefreshListView mListView;

	private RelativeLayout mTempView;

	/**
	 * Rows currently shown in mListView; click positions are offset by one because row 0 is the
	 * pull-to-refresh header.
	 */
	private ArrayList<DiskMessage> mDataList;

	private Context mContext;

	/**
	 * Set to true from the task's background thread and cleared in onPostExecute or onCancelled;
	 * changeMode ignores every call while it is true.
	 */
	private boolean mIsRefreshTime;

	private FriendDiskListTask mFriendListTask;

	// SD卡根目录
	private String rootSdcardPath;

	/**
	 * Written by getLocalFileDir only when the listed directory is not the SD card root; the back
	 * key in upload mode opens this path.
	 */
	private String parentSdcardPath;

	/**
	 * Path last passed to getLocalFileDir; it is null before any local browsing, and the back
	 * handler catches the exception that comparing it would then raise.
	 */
	private String mNowLocalPath;

	/**
	 * True when no cached folder list existed at start, so the finishing refresh task must assign
	 * the top and current folder ids itself.
	 */
	private boolean mFirst;

	private ListView mUploadListView;

	/**
	 * Taken from App in onCreate and possibly null; every transfer call checks it first.
	 */
	private ITransferService mTransferService;

	private FriendDiskLocalFileAdapter mLocalAdapter = null;

	private List<DiskMessage> mLocalfileList = null;

	private MODE mMode = MODE.FRIENDDISK;

	// 用于记录目录的起始id
	private int mTopFolderId;

	/**
	 * 1 selects the cached top-level folder list, any other value is a folder's file id, and 0
	 * means no data has been loaded yet.
	 */
	private int mNowFolderId;

	/**
	 * Switching to UPLOAD needs an SD card: without one a toast is shown and the views stay as
	 * they were, otherwise the list starts at the SD root.
	 */
	public void changeMode(MODE mode) {
		if (mIsRefreshTime) {
			return;
		}
		mMode = mode;
		switch (mode) {
			case FRIENDDISK:
				mListView.setVisibility(View.VISIBLE);
				mUploadListView.setVisibility(View.GONE);
				// Skipped while the id is still 0, i.e. before either the cache or the refresh
				// task has supplied data.
				if (mNowFolderId != 0) {
					fillInitData(mNowFolderId);
				}

				break;
			case UPLOAD:
				try {
					rootSdcardPath = FileUtil.getSdCardPath();
				} catch (NoSdException e) {
					showToast(e.getMessage() + "无法使用上传服务");
					break;
				}
				mTempView.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mUploadListView.setVisibility(View.VISIBLE);
				fillLocalData(rootSdcardPath);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setIsTop(false);
		setUpViews();
		setUpListeners();
		mAdapter = new FriendsDiskAdapter(mContext);
		mListView.setAdapter(mAdapter);
		// With a cached folder list the screen opens directly at id 1; without one a network
		// refresh starts, and the ids are assigned when it completes.
		if (mTopFolderId == 0) {
			ArrayList<DiskMessage> folderList = InfoHelper.getFriendsFolderListInfo(mContext);
			if (folderList != null) {
				mNowFolderId = 1;
				mTopFolderId = 1;
			} else {
				mFirst = true;
				refreshData();
			}
		}
		changeMode(MODE.FRIENDDISK);
		// 取得传输服务
		App app = (App) mContext.getApplicationContext();
		mTransferService = app.getTransferService();
	}

	private void setUpViews() {
		setView(R.layout.mysharedisk);
		baseView.ibBack.setVisibility(View.VISIBLE);
		baseView.ibRight.setVisibility(View.INVISIBLE);

		mListView = (PullToRefreshListView) findViewById(R.id.disk_list);
		mUploadListView = (ListView) findViewById(R.id.list_upload);

		mListView.setDividerHeight(0);
		mUploadListView.setDividerHeight(0);
		mUploadListView.setVisibility(View.GONE);
		// An inflated placeholder is added next to the list in the same parent and registered as
		// its empty view, so it appears only when the remote list has no rows.
		mTempView = (RelativeLayout) getLayoutInflater().inflate(R.layout.file_list_no, null);
		mTempView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup parent = (ViewGroup) mListView.getParent();
		parent.addView(mTempView);
		mTempView.setVisibility(View.GONE);
		mListView.setEmptyView(mTempView);
		// 空列表时的提示文字
		Button upbtn = (Button) findViewById(R.id.upload_btn);
		upbtn.setText("还没有好友公共盘哦");

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private void setUpListeners() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// 第0行为下拉刷新头
				if (position != 0) {
					// Only folders react to a click: they open that folder's cached file list;
					// clicking a file does nothing here.
					DiskMessage info = mDataList.get(position - 1);
					if (info.isFolder()) {
						fillInitData(info.getFileID());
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

		mUploadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag on the row's name view is converted to a string and used as the path to
				// open or list next.
				TextView tv = (TextView) view.findViewById(R.id.file_name);
				fillLocalData(tv.getTag().toString());

			}
		});
	}

	/**
	 * Synchronized because it is reached from clicks, the back key, the title bar and the refresh
	 * task's completion. It shows the upload button only below the top folder, reads rows from the
	 * cache, replaces the adapter contents and sets the title to the folder's cached name. For
	 * example, clicking a folder with id 42 loads getFriendsListInfo(42), shows the upload button
	 * and titles the screen with that folder's name, falling back to the default title if no info
	 * is cached.
	 */
	public synchronized void fillInitData(int folderId) {

		mNowFolderId = folderId;

		if (mNowFolderId != mTopFolderId) {
			baseView.ibRight.setVisibility(View.VISIBLE);
			baseView.ibRight.setBackgroundResource(R.drawable.disk_upload_selector);
		} else {

			baseView.ibRight.setVisibility(View.INVISIBLE);
		}
		ArrayList<DiskMessage> fileArrayList;
		if (mNowFolderId != 1) {
			fileArrayList = InfoHelper.getFriendsListInfo(mContext, folderId);
		} else {
			fileArrayList = InfoHelper.getFriendsFolderListInfo(mContext);
		}

		// 清空老数据
		if (mDataList != null && mDataList.size() > 0) {
			mDataList.clear();
		}
		mDataList = fileArrayList;
		// Rows are copied into a Group for the adapter; a null cache result leaves the list empty,
		// which shows the placeholder view.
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
		if (mNowFolderId == mTopFolderId) {
			title = getString(R.string.friend_default_title);
		} else {
			DiskMessage info = InfoHelper.getFriendsDiskFileInfo(mContext, mNowFolderId);
			if (info != null) {
				title = info.getFileName();
			} else {
				title = getString(R.string.friend_default_title);
			}
		}

		setTitleBar(title);
	}

	/**
	 * Each path is first handed to FileUtil.openFile, with a toast when it returns false or
	 * throws. It is then listed, and a fresh adapter and title are installed only when
	 * getLocalFileDir returns a list, i.e. for a readable directory. A file path therefore leaves
	 * the current listing on screen.
	 */
	public void fillLocalData(String path) {
		baseView.ibRight.setVisibility(View.INVISIBLE);
		try {
			if (!FileUtil.openFile(mContext, path)) {
				showToast("文件不存在");
			}
		} catch (Exception e) {
			showToast("文件打开失败");
		}
		// 清空老数据
		if (mLocalfileList != null && mLocalfileList.size() > 0) {
			mLocalfileList.clear();
		}

		// Even when this returns null, getLocalFileDir has already changed mNowLocalPath to this
		// path.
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
			mLocalAdapter = new FriendDiskLocalFileAdapter(mContext);
			mLocalAdapter.addAll(fileList);
			mUploadListView.setAdapter(mLocalAdapter);
			mUploadListView.setVisibility(View.VISIBLE);
			setTitleBar("本地文件");
			baseView.ibBack.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any task still RUNNING is cancelled with interruption before a new one starts, so a single
	 * fetch result reaches the screen.
	 */
	private void refreshData() {
		if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
			mAdapter.clear();
		}
		if ((mFriendListTask != null) && (mFriendListTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mFriendListTask.cancel(true);
		}
		mFriendListTask = new FriendDiskListTask();
		mFriendListTask.execute();
	}

	/**
	 * Runs the full friends-disk fetch off the UI thread. Failures are kept in the two exception
	 * fields and handled in onPostExecute: a RedirectsException sends the user to the login screen
	 * and finishes this activity, while any other failure shows a toast and still redraws.
	 */
	private class FriendDiskListTask extends AsyncTask<String, Integer, Group<DiskMessage>> {

		private RedirectsException redirectsException;

		private Exception mTaskException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.disk_list_logining));
			// Dismissing the spinner cancels the task, so onCancelled runs instead of
			// onPostExecute.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected Group<DiskMessage> doInBackground(String... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			// Raised here rather than in onPreExecute, so there is a short window after execute()
			// in which changeMode still switches modes.
			mIsRefreshTime = true;
			try {
				return qm.getAllFriendsDiskFileList();
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			// On any failure null is returned, and onPostExecute still hands it to the cache save.
			return null;
		}

		@Override
		protected void onPostExecute(Group<DiskMessage> disklist) {
			if (mContext == null) {
				return;
			}
			if (isCancelled()) {
				mProgressDialog.dismiss();
				mListView.onRefreshComplete();
				return;
			}
			mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				if (mTaskException != null) {
					showToast("取得同步盘列表失败");
				}
				// 即使出错也保存已经取得的数据
				try {
					// Errors from saving are swallowed so that fillInitData still redraws from
					// whatever the cache now holds.
					InfoHelper.saveAllFriendsDiskInfo(mContext, disklist);
				} catch (Exception e) {
				}
				// Only the first fetch sets the ids; later pull-to-refresh fetches keep the folder
				// the user is in.
				if (mFirst) {
					mTopFolderId = 1;
					mNowFolderId = 1;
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
	 * 0 is the left title button and 1 the right one. In the remote list, left jumps straight to
	 * the top folder, not to the parent, and at the top it closes the activity. Right enters
	 * upload mode and is visible only below the top folder, so uploads target that folder.
	 */
	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {

		if (leftOrRight == 0) {
			switch (mMode) {
				case UPLOAD:
					changeMode(MODE.FRIENDDISK);
					break;
				case FRIENDDISK:
					if (mNowFolderId != mTopFolderId) {
						fillInitData(mTopFolderId);
					} else {
						finish();
					}
					break;
			}
		} else if (leftOrRight == 1) {
			changeMode(MODE.UPLOAD);
		}

	}

	/**
	 * The back key is always consumed. In upload mode it climbs one directory per press until the
	 * SD root, then returns to the remote list; in the remote list it behaves like the left title
	 * button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (mMode) {
				case UPLOAD:
					try {
						if (!mNowLocalPath.equals(rootSdcardPath)) {
							fillLocalData(parentSdcardPath);
						} else {
							changeMode(MODE.FRIENDDISK);
						}
					} catch (Exception e) {
						changeMode(MODE.FRIENDDISK);
					}
					break;
				case FRIENDDISK:
					if (mNowFolderId != mTopFolderId) {
						fillInitData(mTopFolderId);
					} else {
						finish();
					}
					break;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 取得指定目录下的文件及文件夹信息，以DiskMessage列表返回
	 * @return List<DiskMessage> localFileList（或 null）
	 */
	private List<DiskMessage> getLocalFileDir(String filePath) {
		mNowLocalPath = filePath;
		DiskMessage fileVo;
		DiskMessage fileVoUp;
		List<DiskMessage> localFileList = new ArrayList<DiskMessage>();
		File dir;
		File[] files;
		String fileName = null;
		String filePublicUrl = null;
		int icount = 0;
		boolean isDirectory;
		try {

			dir = new File(filePath);
			files = FileUtil.typeOrder(dir);
			if (dir.isFile()) {
				fileName = dir.getName();
				filePublicUrl = dir.getPath();
			}
			isDirectory = dir.isDirectory();
		} catch (Exception e) {
			return null;
		}
		if (!isDirectory) {
			localFileList = null;
		} else {

			if (files == null) {
				localFileList = null;
			} else {
				// 第一页无首页、上层
				if (!filePath.equals(rootSdcardPath)) {
					// 多加一条首页、上层
					fileVo = new DiskMessage();
					fileVoUp = new DiskMessage();
					// 首页
					fileVo.setFileName("首页");
					fileVoUp.setFileName("上层");
					// 根路径
					fileVo.setPublicUrl(rootSdcardPath);
					fileVoUp.setPublicUrl(dir.getParent());
					// 记录上层路径
					parentSdcardPath = dir.getParent();
					fileVo.setIsFolder(true);
					fileVoUp.setIsFolder(true);
					fileVo.setIsShow(false);
					fileVoUp.setIsShow(false);
					localFileList.add(fileVo);
					localFileList.add(fileVoUp);
				}
				icount = files.length;
				for (int i = 0; i < icount; i++) {
					File file = files[i];
					fileVo = new DiskMessage();
					fileName = file.getName();
					fileVo.setFileName(fileName);
					filePublicUrl = file.getPath();
					fileVo.setPublicUrl(filePublicUrl);
					if (file.isFile()) {
						// 文件
						fileVo.setIsFolder(false);
						fileVo.setIsShow(true);
						// Only files carry a size, stored as the decimal byte count; directories
						// leave it unset.
						fileVo.setFileSize(String.valueOf(file.length()));
					} else {
						// 目录
						fileVo.setIsFolder(true);
						fileVo.setIsShow(true);
					}
					localFileList.add(fileVo);
				}
			}

		}
		return localFileList;
	}

	/**
	 * Requires an SD card and a network connection. Without Wi-Fi, the "onlywifi" preference
	 * (default true) blocks the download; otherwise a traffic warning is shown and the file is
	 * queued through checkIfCopy.
	 */
	public void serviceDownload(DiskMessage info) {
		boolean onlywifi = true;
		if (info != null) {
			try {
				FileUtil.getSdCardPath();
			} catch (NoSdException e) {
				showToast(e.getMessage() + "不能进行下载操作");
				return;
			}
			if (!(ActivityUtil.isNetworkConnected(this))) {
				showToast("网络未连接，不能进行下载操作");
			} else {
				SharedPreferencesUtil sUtil = new SharedPreferencesUtil(mContext);
				onlywifi = sUtil.isActive("onlywifi", true);
				if (!ActivityUtil.isWifiEnabled(this)) {
					if (onlywifi) {
						showToast("WIFI未连接，不能进行下载操作");
						return;
					} else {
						showToast("WIFI未连接，下载会消耗您的流量！");
					}
				}
				// 先检查下载列表
				checkIfCopy(info);
			}
		}
	}

	/**
	 * The first queue entry with the same file id decides the outcome. If its local file exists, a
	 * dialog asks before resetting it to size 0 and status 6 and downloading again; if the file is
	 * gone, that restart happens without asking. With no match, a new download entry with flag 1
	 * and status 0 is built and sent.
	 */
	private void checkIfCopy(DiskMessage info) {
		SharedPreferencesUtil sUtil = new SharedPreferencesUtil(mContext);
		List<Queue> queueList = null;
		try {
			if (mTransferService != null) {
				queueList = mTransferService.getQueueList();
			}
		} catch (RemoteException e) {
		}
		if (queueList != null) {
			for (final Queue q : queueList) {
				if ((q.getId() == info.getFileID()) && (FileUtil.checkIsExist(q.getLocalPath()))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("提示");
					builder.setMessage(info.getFileName() +"已经文件存在,确定要覆盖已下载的文件吗?");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							q.setTransferSize(0l);
							q.setStatus(6);
							try {
								if (mTransferService != null) {
									mTransferService.download(q);
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.create().show();
					return;
				} else if ((q.getId() == info.getFileID()) && (!FileUtil.checkIsExist(q.getLocalPath()))) {
					q.setTransferSize(0l);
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
		showToast("已经加入到下载队列，请到下载管理查看");
		Queue queue = new Queue();
		queue.setId(info.getFileID());
		queue.setFlag(1);
		queue.setStartTime(StringUtil.getCurrentTime());
		queue.setEndTime("fromDisk");// 标记为来自于同步盘
		queue.setUrl(info.getStoreFile());
		// The name is cut to its last segment so the target stays inside the user's directory
		// under LOCALPATH.
		String filename = AppSetting.LOCALPATH + sUtil.readString("username") + "/" + localFileName(info.getFileName());
		queue.setLocalPath(filename);
		queue.setFileType(info.getFileType());
		// The file size must be a decimal string, otherwise Long.valueOf throws here.
		queue.setFileLength(Long.valueOf(info.getFileSize()));
		queue.setTransferSize(0l);
		queue.setStatus(0);
		try {
			if (mTransferService != null) {
				mTransferService.download(queue);
			}
		} catch (RemoteException e) {
		}
	}

	/*
	 * 只保留文件名的最后一段，使下载文件落在下载目录内
	 */
	private static String localFileName(String name) {
		if (name == null) {
			return null;
		}
		String baseName = new File(name.replace('\\', '/')).getName();
		if (baseName.equals("..") || baseName.equals(".")) {
			return "_";
		}
		return baseName;
	}

	/**
	 * A null message or a size of exactly "0" gets the empty-file message. The network and Wi-Fi
	 * checks mirror the download path but report through handleErrorEvent. Any queue entry whose
	 * local path equals this file's path blocks a second upload.
	 */
	public void serviceUpload(DiskMessage info) {
		boolean onlywifi = true;
		if ((info != null) && (!info.getFileSize().equals("0"))) {
			if (!(ActivityUtil.isNetworkConnected(this))) {
				handleErrorEvent("网络未连接，不能进行上传操作");
			} else {
				SharedPreferencesUtil sUtil = new SharedPreferencesUtil(mContext);
				onlywifi = sUtil.isActive("onlywifi", true);
				if (!ActivityUtil.isWifiEnabled(this)) {
					if (onlywifi) {
						handleErrorEvent("WIFI未打开，不能进行上传操作");
						return;
					} else {
						handleErrorEvent("WIFI未打开，上传会消耗您的流量！");
					}
				}
				// 先检查传输列表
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
				// 加入上传队列
				Queue queue = new Queue();
				queue.setId(info.getFileID());
				queue.setFlag(0);
				queue.setStartTime(StringUtil.getCurrentTime());
				queue.setEndTime("frienddisk");
				handleErrorEvent("已经加入到上传队列，请到上传管理查看");
				// The queue's url carries the current friend-disk folder id as text, naming the
				// folder the upload goes to.
				queue.setUrl(mNowFolderId + "");
				queue.setLocalPath(info.getPublicUrl());
				String fileName = info.getPublicUrl();
				String kuoZhanMing = "";
				// The type is the lower-cased text after the last dot of the last path segment:
				// "/sdcard/Docs/Report.PDF" gives "pdf". A name without a dot gives the whole
				// name, so "README" gives "readme".
				if (!StringUtil.isEmpty(fileName)) {
					int i = fileName.lastIndexOf("/");
					String endStr = fileName.substring(i + 1);
					i = endStr.lastIndexOf(".");
					endStr = endStr.substring(i + 1, endStr.length());
					kuoZhanMing = endStr.toLowerCase();
				}
				queue.setFileType(kuoZhanMing);
				queue.setFileLength(Long.valueOf(info.getFileSize()));
				queue.setTransferSize(0l);
				queue.setStatus(0);
				try {
					if (mTransferService != null) {
						mTransferService.upload(queue);
					}
				} catch (RemoteException e) {
				}
			}
		} else {
			handleErrorEvent("空文件不能上传！");
		}
	}

}
