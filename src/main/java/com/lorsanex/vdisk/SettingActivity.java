/*
 * Shows a settings screen that copies five SharedPreferences flags into toggles and writes each
 * toggle change back. It also offers cache clearing, account switching, password change, update
 * checks and feedback. Each time the screen resumes, SettingTask fetches disk info through
 * QuareManager and shows the free space. Account switching first asks whether transfers are
 * running, and if the user confirms it pauses the queue of the transfer service taken from App in
 * onCreate. Turning the proxy toggle on opens a dialog, and its buttons decide both the stored
 * proxy settings and the final toggle state.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.umeng.fb.UMFeedbackService;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.model.UpdateMessage;
import com.lorsanex.vdisk.model.VidskMessage;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.util.UpdateVersionUtil;

import java.util.List;

public class SettingActivity extends BaseActivity implements OnCheckedChangeListener {

	private static final String TAG = SettingActivity.class.getSimpleName();

	private static final boolean DEBUG = false;

	private Button cache, changeacc;
	private Context mContext;

	private TextView space, tvAccountInfo, tvVersionInfo;
	private View btnUpdate;
	private SettingTask mSettingTask;
	private UpdateVersionUtil util;
	/**
	 * Taken from App in onCreate. Used to pause queued transfers before an account switch and to
	 * read queue status in checkIsRunning.
	 */
	private ITransferService mTransferService;
	private ToggleButton togCache, togThumb, togWifi, togAccount, togProxy;

	private Button changePsw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setView(R.layout.setting);
		setIsTop(false);
		setTitleBar(getResources().getString(R.string.head_setting));

		baseView.ibRight.setVisibility(View.VISIBLE);
		baseView.ibRight.setBackgroundResource(R.drawable.feedback_selector);

		baseView.ibBack.setVisibility(View.VISIBLE);

		cache = (Button) findViewById(R.id.bt_cache);
		changeacc = (Button) findViewById(R.id.change_account);
		changePsw = (Button) findViewById(R.id.change_psw);
		tvAccountInfo = (TextView) findViewById(R.id.loginaccount_infor);
		tvVersionInfo = (TextView) findViewById(R.id.version_infor);
		btnUpdate = findViewById(R.id.btn_update); // 检查更新控件
		space = (TextView) findViewById(R.id.loginaccount_space);
		togCache = (ToggleButton) findViewById(R.id.toggle_cache); // 删除缓存的checkbox控件
		togThumb = (ToggleButton) findViewById(R.id.toggle_thumb);
		togWifi = (ToggleButton) findViewById(R.id.toggle_wifi);
		togAccount = (ToggleButton) findViewById(R.id.toggle_login);
		togProxy = (ToggleButton) findViewById(R.id.toggle_proxy);
		space.setText("可用空间计算中");
		// Each toggle takes a stored flag with its own default: autologin, thumb and onlywifi
		// default to on, while deletecache and proxy_open default to off. The change listeners are
		// attached only after this, so these first setChecked calls neither write preferences nor
		// open the proxy dialog.
		SharedPreferencesUtil setting = new SharedPreferencesUtil(mContext);

		if (setting.isActive("autologin", true)) {
			togAccount.setChecked(true);
		} else {
			togAccount.setChecked(false);
		}
		if (setting.isActive("deletecache", false)) {
			togCache.setChecked(true);
		} else {
			togCache.setChecked(false);
		}
		if (setting.isActive("thumb", true)) {
			togThumb.setChecked(true);
		} else {
			togThumb.setChecked(false);
		}
		if (setting.isActive("onlywifi", true)) {
			togWifi.setChecked(true);
		} else {
			togWifi.setChecked(false);
		}
		if (setting.isActive("proxy_open", false)) {
			togProxy.setChecked(true);
		} else {
			togProxy.setChecked(false);
		}

		cache.setOnClickListener(this);
		changeacc.setOnClickListener(this);
		changePsw.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		togCache.setOnCheckedChangeListener(this);
		togThumb.setOnCheckedChangeListener(this);
		togWifi.setOnCheckedChangeListener(this);
		togAccount.setOnCheckedChangeListener(this);
		togProxy.setOnCheckedChangeListener(this);

		// 设置显示账号和版本号
		tvAccountInfo.setText(setting.readString("username"));
		tvVersionInfo.setText(App.getVerName(mContext));

		App app = (App) mContext.getApplicationContext();
		mTransferService = app.getTransferService();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new task is created on every resume because an AsyncTask instance can run only once.
		// As a result, the free-space text refreshes whenever the screen comes back.
		mSettingTask = new SettingTask();
		mSettingTask.execute();

	}

	@Override
	public void onClick(View v) {

		if (v == cache) {
			dialog();
		} else if (v == changeacc) {

			// Switching accounts while transfers run asks first. Confirming pauses the whole queue
			// through the transfer service before the login-or-register screen opens.
			Boolean running = FileUtil.checkIsRunning(mContext);

			if (running) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示").setMessage("还有正在下载或是上传的文件，确定要切换账户吗").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							mTransferService.pauseQueueList();
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						startLoginOrRegister();
					}
				}).setNegativeButton("取消", null);
				builder.create().show();
			} else {
				startLoginOrRegister();
			}

		} else if (v == btnUpdate) {
			UpdateCheckTask task = new UpdateCheckTask();
			// Passing false skips reading the stored skipped version, so mNotNowVer stays empty. A
			// manual check therefore offers any newer version, even one skipped before.
			task.execute(false);
		} else if (v == changePsw) {
			Intent intent = new Intent();
			intent.setClass(mContext, ModifyPswActivity.class);
			startActivity(intent);
		}
		// Every click also reaches BaseActivity.onClick after the branches above.
		super.onClick(v);
	}

	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {

		// 1 为标题栏右侧按钮，0 为左侧返回按钮
		if (leftOrRight == 1) {
			UMFeedbackService.openUmengFeedbackSDK(this);
		} else if (leftOrRight == 0)
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 清除缓存的提示
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("清除缓存提示").setMessage("确定要删除所有已下载的文件吗").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				SharedPreferencesUtil util = new SharedPreferencesUtil(mContext);

				// Deletes the current user's folder, built from AppSetting.LOCALPATH plus the
				// stored username plus "/". For example, username "user1" gives LOCALPATH +
				// "user1/".
				FileUtil.delFolder(AppSetting.LOCALPATH + util.readString("username") + "/");
				showToast("已清除！");
			}
		}).setNegativeButton("取消", null);
		builder.create().show();

	}

	// 检查是否有文件在运行
	private Boolean checkIsRunning() {
		List<Queue> queueList = null;
		try {
			if (mTransferService != null)
				queueList = mTransferService.getQueueList();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		if (queueList != null) {
			for (Queue queue : queueList) {
				if (queue.getStatus() == 1
						|| queue.getStatus() == 0) {
					return true;
				} else {
					continue;
				}
			}
		}
		return false;
	}

	// 跳转到登录或注册界面
	private void startLoginOrRegister() {
		Intent intent = new Intent();
		// Sets the Exchange extra to true for LoginorRegisterActivity to read.
		intent.putExtra("Exchange", true);
		intent.setClass(this, LoginorRegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * 空间统计任务
	 * 
	 */
	class SettingTask extends AsyncTask<Void, Void, VidskMessage> {

		public SettingTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected VidskMessage doInBackground(Void... params) {
			VidskMessage message = null;
			App app = (App) mContext.getApplicationContext();
			QuareManager quareManager = app.getQuareManager();
			try {
				message = quareManager.userDiskInfo(null);
			} catch (Exception e) {
			}
			return message;
		}

		@Override
		protected void onPostExecute(VidskMessage result) {
			if (result != null) {
				try {
					// The space string is parsed as a long and formatted by StringUtil.formatSize.
					// A non-numeric value throws and is caught, which leaves the placeholder text.
					long spaceleft = Long.valueOf(result.getPSpace());
					space.setText(StringUtil.formatSize(spaceleft));

				} catch (Exception e) {

				}
			}
		}

	}

	private class UpdateCheckTask extends AsyncTask<Boolean, Integer, UpdateMessage> {
		private Exception mTaskException;
		private QuareManager qm;
		/**
		 * Stays empty unless the task runs with true. In that case it holds the version code
		 * stored under notnowver, and a server version equal to it is not offered.
		 */
		private String mNotNowVer = "";

		public UpdateCheckTask() {
		}

		@Override
		protected UpdateMessage doInBackground(Boolean... parm) {

			UpdateMessage message = null;
			App app = (App) mContext.getApplicationContext();
			qm = app.getQuareManager();
			try {
				if (parm[0]) {
					SharedPreferencesUtil util = new SharedPreferencesUtil(mContext);
					mNotNowVer = util.readString("notnowver");
				}
				message = qm.updateCheck();
			} catch (Exception e) {
				mTaskException = e;
			}

			return message;
		}

		@Override
		protected void onPostExecute(UpdateMessage msg) {

			if (mTaskException == null) {
				// Version codes are compared as ints. For example, server "12" against installed
				// "11" offers the update when notnowver is empty, but shows the up-to-date toast
				// when notnowver is "12".
				int newCode = Integer.valueOf(msg.getVerCode());
				int nowCode = Integer.valueOf(App.getVerCode(mContext));
				if (newCode > nowCode && !mNotNowVer.equals(msg.getVerCode())) {
					// The UpdateVersionUtil is created on first need and kept in the activity
					// field for later checks.
					if (util == null) {
						util = new UpdateVersionUtil();
					}
					util.newVersionUpdate(mContext, qm, msg.getVerCode(), msg.getVerName(), msg.getDescription(),
							msg.getAppUrl());
				} else {
					showToast("目前已是最新版本");
				}
			} else {
				showToast("检查更新异常");
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// Runs for user taps and also for setChecked calls made by the proxy dialog buttons.
		// isChecked picks the branch, and the view id picks the preference key.
		final App app = (App) getApplicationContext();
		final SharedPreferencesUtil util = new SharedPreferencesUtil(mContext);
		if (isChecked) {
			switch (view.getId()) {
			case R.id.toggle_cache:
				util.saveActive("deletecache", true);
				break;
			case R.id.toggle_login:
				util.saveActive("autologin", true);
				break;
			// Switching on does not store proxy_open here; the dialog's buttons decide it. The
			// fields are filled from stored values, and a stored port of 0 shows as empty.
			case R.id.toggle_proxy:
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_porxy, (ViewGroup) findViewById(R.id.dialogproxy));
				final EditText etIp = (EditText) layout.findViewById(R.id.proxy_ip);
				final EditText etPort = (EditText) layout.findViewById(R.id.proxy_port);
				// 代理用户名和密码

				final EditText etUsername = (EditText) layout.findViewById(R.id.proxy_username);
				final EditText etPassword = (EditText) layout.findViewById(R.id.proxy_password);
				etIp.setText(util.readString("proxy_ip"));
				if (util.readInt("proxy_port") != 0) {
					etPort.setText(String.valueOf(util.readInt("proxy_port")));
				} else {
					etPort.setText("");
				}

				etUsername.setText(util.readString("proxy_username"));
				etPassword.setText(util.readString("proxy_password"));

				new AlertDialog.Builder(this).setTitle("代理服务器设置").setView(layout)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								String ip = etIp.getText().toString();
								int port = 0;
								if (etPort.getText().toString().equals("")) {

								} else {
									// A port that is not a number, or too long for an int, stays 0.
									try {
										port = Integer.valueOf(etPort.getText().toString());
									} catch (NumberFormatException e) {
									}
								}

								// An empty IP or a port of 0 counts as failure. The toggle is then
								// turned off, which fires this listener's off branch. That branch
								// stores false again and calls App.setProxy.
								if (ip.equals("") || port == 0) {
									util.saveActive("proxy_open", false);
									showToast("设置代理失败");
									togProxy.setChecked(false);

								} else {
									util.saveString("proxy_ip", ip);
									util.saveInt("proxy_port", port);
									util.saveActive("proxy_open", true);

									String username = etUsername.getText().toString();
									String password = etPassword.getText().toString();

									// Credentials are saved only when both are filled. If exactly
									// one is filled, the previously stored pair stays unchanged.
									if (username.equals("") || password.equals("")) {
										// Both cleared: the proxy no longer asks for credentials.
										if (username.equals("") && password.equals("")) {
											util.remove("proxy_username");
											util.remove("proxy_password");
										}
									} else {
										util.saveString("proxy_username", username);
										util.saveString("proxy_password", password);
									}

									showToast("设置代理成功,请重新启动软件");
									// The toggle is already on at this point, so this call makes
									// no change and does not fire the listener again.
									togProxy.setChecked(true);

								}

								// Runs after both outcomes, once the preferences above are
								// written.
								app.setProxy();

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel puts the toggle back to the stored proxy_open state. If that
						// state is off, turning the toggle off runs the off branch, which stores
						// false and calls App.setProxy.
						if (util.isActive("proxy_open", false)) {

							togProxy.setChecked(true);

						} else {

							togProxy.setChecked(false);

						}

					}
				}).show();
				break;
			case R.id.toggle_thumb:
				util.saveActive("thumb", true);
				break;
			case R.id.toggle_wifi:
				util.saveActive("onlywifi", true);
				break;
			}

		} else {
			switch (view.getId()) {

			case R.id.toggle_cache:
				util.saveActive("deletecache", false);
				break;
			case R.id.toggle_login:
				util.saveActive("autologin", false);
				break;
			case R.id.toggle_proxy:
				// Switching off clears proxy_open and calls App.setProxy right away, with no
				// dialog.
				util.saveActive("proxy_open", false);
				app.setProxy();
				break;
			case R.id.toggle_thumb:
				util.saveActive("thumb", false);
				break;
			case R.id.toggle_wifi:
				util.saveActive("onlywifi", false);
				break;

			}

		}
	}

}
