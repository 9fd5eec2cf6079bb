/*
 * Shows the home screen, a grid of seven entries. Each entry opens another screen, opens the
 * capture dialog, or starts the file-transfer entry point, and a row of radio tabs hands off to
 * MainActivity. A photo or video chosen from the capture dialog is taken by the system camera,
 * comes back through onActivityResult, and is queued with the transfer service by serviceUpload. A
 * receiver registered in onCreate and unregistered in onDestroy closes the screen when the
 * switch-user action arrives. An AsyncTask started in onCreate compares the server's version code
 * with the installed one and may offer an update.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;

import com.lorsanex.appinsert.FileTransferInterface;
import com.lorsanex.vdisk.adapter.HomePageAdapter;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.exception.NoSdException;
import com.lorsanex.vdisk.model.UpdateMessage;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.util.UpdateVersionUtil;
import com.lorsanex.vdisk.view.BaseLayout;

import java.io.File;
import java.io.IOException;

/**
 * 首页--九宫格主页面
 * 
 */
public class HomepageActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "HomepageActivity";
	protected BaseLayout ly;
	private Context mContext = null;
	private RadioButton radio01, radio02, radio03, radio04;
	private Button btSetting;
	private GridView mGridView;
	private HomePageAdapter hpAdapter;

	// 更新
	private UpdateVersionUtil util;
	/**
	 * The application object, cast in onCreate; it supplies the transfer service and the
	 * QuareManager used by the update check.
	 */
	private App mApp;

	// 上传
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Absolute path of the capture file; launchCamera sets it before the camera starts so
	 * onActivityResult can find the photo, and the video branch replaces it with the moved file's
	 * path.
	 */
	public String mCloudImage;
	/**
	 * Built on the first PHOTOGRAPH call to onCreateDialog and reused after that.
	 */
	private AlertDialog.Builder dialog;
	/**
	 * PHOTOGRAPH is both the dialog id passed to showDialog and the photo request code; NONE is
	 * compared with the result code, and 0 is the value Android returns on cancel.
	 */
	public static final int NONE = 0;
	public static final int PHOTOGRAPH = 1;
	public static final int VIDEOGRAPH = 2;
	public static final int PHOTORESULT = 3;
	private BroadcastReceiver mReceiver;
	
	// 进本文件传输service
	private ITransferService mTransferService;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.homepage);

		btSetting = (Button) findViewById(R.id.btright);
		btSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomepageActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		mGridView = (GridView) findViewById(R.id.mgridview);
		hpAdapter = new HomePageAdapter(mContext);
		mGridView.setAdapter(hpAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each grid position maps to one action; a position outside 0 to 6 does nothing.
				switch (position) {
				case 0:// 拍一张
				{
					try {
						//测试sd是否存在
						FileUtil.getSdCardPath();
						// Reached only if getSdCardPath returned without throwing; its returned
						// path is not used.
						showDialog(PHOTOGRAPH);
					} catch (NoSdException e) {
						showToast(e.getMessage()+"无法使用云拍");
					}
				}
					break;
				case 1: {
					Intent intent = new Intent();
					intent.setClass(HomepageActivity.this,
							NotepadTypeActivity.class);
					startActivity(intent);
				}
					break;
				case 2: {
					Intent intent = new Intent();
					intent.setClass(HomepageActivity.this,
							QRCodeActivity.class);
					startActivity(intent);
				}
					break;
				case 3:
				{
					Intent intent = new Intent();
					intent.setClass(HomepageActivity.this,
							MyShareDiskActivity.class);
					startActivity(intent);
				}
					break;
				case 4:// 好友共享
					Intent intent = new Intent();
					intent.setClass(HomepageActivity.this,
							FriendShareDiskActivity.class);
					startActivity(intent);
					break;
				case 5: {
					// Mode 2 is started with empty credentials and no proxy, unlike case 6.
					FileTransferInterface.start(mContext, 2, "", "", false, "", 0);
				}
					break;

				case 6:

					// Mode 1 gets the stored login and proxy settings; proxy_open defaults to
					// false when never saved.
					SharedPreferencesUtil spu = new SharedPreferencesUtil(
							mContext);
					String username = spu.readString("username");
					String pwd = spu.readString("password");
					String accountFlag = spu.readString("account");
					boolean proxy_open = spu.isActive("proxy_open", false);
					String proxy_ip = spu.readString("proxy_ip");
					int proxy_port = spu.readInt("proxy_port");

					FileTransferInterface
							.start(mContext, 1, username, pwd, proxy_open,
									proxy_ip, proxy_port);

					break;
				}
			}
		});

		radio01 = (RadioButton) findViewById(R.id.radio_button0);
		radio02 = (RadioButton) findViewById(R.id.radio_button1);
		radio03 = (RadioButton) findViewById(R.id.radio_button2);
		radio04 = (RadioButton) findViewById(R.id.radio_button3);
		radio01.setOnCheckedChangeListener(this);
		radio02.setOnCheckedChangeListener(this);
		radio03.setOnCheckedChangeListener(this);
		radio04.setOnCheckedChangeListener(this);
		// Checking the first tab fires onCheckedChanged for radio_button0, which launches nothing.
		radio01.setChecked(true);

		// 监听切换账号广播
		// The switched-away account's screens close, as on a logout.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("org.mblog.action.SWITCHUSER");
		// Must stay paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, localIntentFilter);

		// 判断是否需要更新
		mApp = (App) mContext.getApplicationContext();
		
		// Passing true makes the task read the "notnowver" preference, so a version the user
		// declined is not offered again.
		UpdateCheckTask muc = new UpdateCheckTask();
		muc.execute(true);
		
		mTransferService = mApp.getTransferService();
		
		
	}
	
	/**
	 * 创建对话框
	 * 
	 * @param id
	 * @return
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The three items map to which values 0, 1 and 2 in DialogListener.
		if (PHOTOGRAPH == id) {
			CharSequence[] items = { getString(R.string.from_camera),
					getString(R.string.from_vidio), getString(R.string.cancel) };
			if (dialog == null) {
				dialog = new AlertDialog.Builder(this);
				 DialogListener listener = new DialogListener();
				dialog.setItems(items, listener);
			}
			

		}
		return dialog.create();
	}
	

	/**
	 * which 0 takes a photo, 1 records a video and 2 cancels the dialog.
	 */
	class DialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialoginterface, int which) {
			SharedPreferencesUtil sp = new SharedPreferencesUtil(mContext);
			switch (which) {
			case 0:// 照相
				launchCamera();
				break;
			case 1:// 摄像
			{
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					showLongToast("SD\u5361\u4e0d\u5b58\u5728\u6216\u5df2\u62d4\u51fa,\u65e0\u6cd5\u4f7f\u7528\u4e91\u62cd");
					return;
				}
				// No EXTRA_OUTPUT is set, so the camera app chooses where to save;
				// onActivityResult reads the path back from the returned content Uri.
				Intent videoIntent = new Intent(
						MediaStore.ACTION_VIDEO_CAPTURE);
				try {
					startActivityForResult(videoIntent, VIDEOGRAPH);
				} catch (ActivityNotFoundException e) {
					showLongToast("\u8c03\u7528\u7cfb\u7edf\u76f8\u673a\u9519\u8bef");
				}
			}
				break;
			case 2:// 取消
				dialoginterface.cancel();
				break;
			}
		}
	}

	private void launchCamera() {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(mContext);
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			showLongToast("SD\u5361\u4e0d\u5b58\u5728\u6216\u5df2\u62d4\u51fa,\u65e0\u6cd5\u4f7f\u7528\u4e91\u76f8\u673a");
			return;
		}
		// For user "u1" this gives LOCALPATH + "u1/" + a timestamp + the fixed suffix ending in
		// ".jpg"; the camera writes to it through EXTRA_OUTPUT.
		mCloudImage = AppSetting.LOCALPATH
				+ sp.readString("username") + "/"
				+ StringUtil.nowTimeString() + "_\u4e91\u76f8\u673a.jpg";
		File filep = new File(mCloudImage);
		File directory = filep.getParentFile();
		// If the directory cannot be made, only a toast is shown and the camera is still launched.
		if (!directory.exists() && !directory.mkdirs()) {
			try {
				throw new IOException("Path to file could not be created.");
			} catch (IOException e) {
				showLongToast("\u8c03\u7528\u7cfb\u7edf\u5b58\u50a8\u9519\u8bef");
			}
		}
		File out = new File(mCloudImage);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(out);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		try {
			startActivityForResult(intent, PHOTOGRAPH);
		} catch (ActivityNotFoundException e) {
			showLongToast("\u8c03\u7528\u7cfb\u7edf\u76f8\u673a\u9519\u8bef");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri imgUri = null;
		SharedPreferencesUtil sp = new SharedPreferencesUtil(mContext);
		// mCloudImage is null when launchCamera did not set it in this instance; the new
		// timestamped path then names no existing file, so the photo branch falls back to
		// data.getData().
		if (null == mCloudImage) {
			mCloudImage = AppSetting.LOCALPATH
					+ sp.readString("username") + "/"
					+ StringUtil.nowTimeString() + "_\u4e91\u76f8\u673a.jpg";
		}

		// A cancelled capture returns before any directory work or toast.
		if (resultCode == NONE) {
			return;
		}
		// The video branch moves the recorded file into this user directory, so it has to exist
		// first.
		File file = new File(AppSetting.LOCALPATH
				+ sp.readString("username") + "/");
		file.mkdirs();
		// 拍图片
		if (requestCode == PHOTOGRAPH) {
			if (resultCode == RESULT_OK) {
				// The file written through EXTRA_OUTPUT is preferred; the result intent's Uri is
				// used only when that file is absent.
				File f = new File(mCloudImage);
				if (f.exists()) {
					imgUri = Uri.fromFile(f);
				} else if (data != null) {
					imgUri = data.getData();
				}
				if (imgUri != null) {
					// The Uri is resolved to a filesystem path so the upload gets a real File.
					String uriPath = FileUtil.getUriFilePath(imgUri,this);
					File fi = new File(uriPath);
					if (fi.exists()) {
						serviceUpload(fi);
					} else {
						showToast("\u624b\u673a\u6027\u80fd\u6709\u9650\uff0c\u4fdd\u5b58\u76f8\u7247\u5931\u8d25\uff01");
					}
				} else {
					showToast("\u624b\u673a\u6027\u80fd\u6709\u9650\uff0c\u4fdd\u5b58\u76f8\u7247\u5931\u8d25\uff01");
				}
			} else {
				showToast("\u4fdd\u5b58\u76f8\u7247\u5931\u8d25\uff01");
			}
		}

		// 拍视频
		if (requestCode == VIDEOGRAPH) {
			// A missing Uri or an empty cursor ends with a failure toast; otherwise the DATA
			// column gives the video's filesystem path.
			Uri videoUri = data != null ? data.getData() : null;
			Cursor cursor = videoUri != null ? managedQuery(videoUri, null, null, null, null) : null;
			if (cursor == null || !cursor.moveToFirst()) {
				showToast("\u624b\u673a\u6027\u80fd\u6709\u9650\uff0c\u4fdd\u5b58\u89c6\u9891\u5931\u8d25\uff01");
				return;
			}
			String filePath = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.VideoColumns.DATA));// 真实路径
			// 将视频移到本地用户目录中
			mCloudImage = FileUtil.moveFile(filePath, AppSetting.LOCALPATH
					+ sp.readString("username") + "/");
			if (mCloudImage != "") {
				File fi = new File(mCloudImage);
				if (fi.exists()) {
					serviceUpload(fi);
				} else {
					showToast("\u624b\u673a\u6027\u80fd\u6709\u9650\uff0c\u4fdd\u5b58\u89c6\u9891\u5931\u8d25\uff01");
				}
			}
		}
	}

	/**
	 * 后台上传
	 * 
	 * @param fi
	 */
	public void serviceUpload(File fi) {
		// 判断网络,如果网络未连接，则不能操作
		if (!ActivityUtil.isNetworkConnected(HomepageActivity.this)) {
			// The checks run in order: network, then the Wi-Fi policy, then file size. Any failed
			// check shows a toast and returns before anything is queued.
			showToast("\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u4e91\u62cd\u4e0d\u80fd\u64cd\u4f5c");
			return;
		}
		// 判断是否仅wifi上传
		boolean onlywifi = false;
		SharedPreferencesUtil sp = new SharedPreferencesUtil(mContext);
		// The default is true, so uploads require Wi-Fi until the preference is saved as false.
		if (sp.isActive("onlywifi", true)) {
			onlywifi = true;
		}
		// 判断WIFI是否是打开的
		if (!ActivityUtil.isWifiEnabled(HomepageActivity.this)) {
			if (onlywifi) {
				// 当只允许wifi上传时，不允许上传
				showToast("WIFI\u672a\u6253\u5f00\uff0c\u4e0d\u80fd\u8fdb\u884c\u4e0a\u4f20\u64cd\u4f5c");
				return;
			} else {
				// 当用户选择从gprs下也可以上传时，进行提醒
				showToast("WIFI\u672a\u6253\u5f00\uff0c\u4e0a\u4f20\u4f1a\u6d88\u8017\u60a8\u7684\u6d41\u91cf\uff01");
			}
		}
		// 判断相片是否保存成功
		if (fi.length() == 0) {
			// A zero length means the capture wrote nothing.
			showToast("\u7167\u7247\u4fdd\u5b58\u5931\u8d25\uff0c\u65e0\u6cd5\u4e0a\u4f20");
			return;
		}
		// 加入到上传队列中去
		showToast("\u5df2\u7ecf\u52a0\u5165\u5230\u4e0a\u4f20\u961f\u5217\uff0c\u8bf7\u5230\u4e0a\u4f20\u7ba1\u7406\u67e5\u770b");
		Queue f = new Queue();
		// 得到随机数。（1000-9999）
		long Temp = Math.round(Math.random() * 8999 + 1000);
		String getid = String.valueOf(Temp);// 生成id
		f.setId(Integer.parseInt(getid));// 保存id
		f.setFlag(0);// 上传标志
		f.setStartTime(StringUtil.getCurrentTime());// 启动时间
		f.setEndTime("");// 结束时间
		f.setUrl("camera");// 上传路径
		String path = fi.getAbsolutePath();
		f.setLocalPath(path);// 保存路径
		String fileName = fi.getName();
		// Takes the text after the last dot, in lower case: "a.JPG" gives "jpg"; a name with no
		// dot gives the whole name, since lastIndexOf returns -1.
		String fnsplit = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();// 文件类型
		f.setFileType(fnsplit);// 文件类型
		f.setFileLength(fi.length());// 文件全部大小
		f.setTransferSize(0);// 文件传输大小
		f.setStatus(0);// 初始状态
		
		try {
			// When mTransferService is null the record is built but not handed on; a
			// RemoteException is only printed.
			if (mTransferService != null) {
				mTransferService.upload(f);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back to this screen re-selects the grid tab, which launches nothing.
		radio01.setChecked(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a button also fires this callback, so only the checked event acts.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				// 九宫格
				break;
			case R.id.radio_button1: {
				Intent intent0 = new Intent();
				// The "flage" extra values 1, 2 and 3 tell MainActivity which tab was chosen.
				intent0.putExtra("flage", 1);
				intent0.setClass(HomepageActivity.this, MainActivity.class);
				startActivity(intent0);
				// 广场
			}
				break;
			case R.id.radio_button2:
				// 我的
				Intent intent1 = new Intent();
				intent1.putExtra("flage", 2);
				intent1.setClass(HomepageActivity.this, MainActivity.class);
				startActivity(intent1);
				break;
			case R.id.radio_button3: {
				// 社区
				Intent intent3 = new Intent();
				intent3.putExtra("flage", 3);
				intent3.setClass(HomepageActivity.this, MainActivity.class);
				startActivity(intent3);
			}
				break;
			default:
				break;
			}
		}
	}




	// 更新
	private class UpdateCheckTask extends
			AsyncTask<Boolean, Integer, UpdateMessage> {

		/**
		 * Holds any exception thrown in doInBackground; onPostExecute acts only when it is null.
		 */
		private Exception mTaskException;
		private QuareManager qm;
		/**
		 * Stays "" when the task runs with false, so no version is skipped.
		 */
		private String mNotNowVer = "";

		public UpdateCheckTask() {
			super();
		}

		@Override
		protected UpdateMessage doInBackground(Boolean... params) {
			UpdateMessage msg = null;
			// Kept in a field so onPostExecute can pass it to newVersionUpdate.
			qm = mApp.getQuareManager();
			try {
				if (params[0] == true) {
					mNotNowVer = new SharedPreferencesUtil(mContext)
							.readString("notnowver");
				}
				msg = qm.updateCheck();
			} catch (Exception e) {
				mTaskException = e;
			}
			return msg;
		}

		@Override
		protected void onPostExecute(UpdateMessage msg) {
			if (mTaskException == null) {
				// Version codes are compared as integers, while the declined version is matched as
				// a string; for example server "12" against installed "11" prompts unless
				// "notnowver" is "12".
				if (Integer.valueOf(msg.getVerCode()) > Integer.valueOf(App
						.getVerCode(mContext))
						&& !mNotNowVer.equals(msg.getVerCode())) {
					if (null == util) {
						util = new UpdateVersionUtil();
					}
					util.newVersionUpdate(mContext, qm, msg.getVerCode(), msg.getVerName(), msg.getDescription(), msg.getAppUrl());
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
