/*
 * Drives sign-in. The user types or picks a saved account, and LoginTask encodes and encrypts the
 * credentials off the UI thread and sends them through the application's QuareManager. On success
 * the result goes to SharedPreferences, cached data is cleared, the saved-account list is updated
 * and two transfer-service tasks start; FirstGetFileInfoTask then opens MainActivity and closes
 * this screen and LoginorRegisterActivity. The saved-account dropdown is built once, on the first
 * window-focus change, and its adapter reports picks and deletions back through handleMessage.
 * onClick sets user and psw before LoginTask reads them.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;
import com.lorsanex.vdisk.action.ExitReceiver;
import com.lorsanex.vdisk.adapter.OptionsAdapter;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.LoginMessage;
import com.lorsanex.vdisk.model.UserInfo;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.Base64;
import com.lorsanex.vdisk.util.DESedeUtil;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity implements OnClickListener,
		CompoundButton.OnCheckedChangeListener, Callback {

	static final String TAG = "LoginActivity";
	private static final boolean DEBUG = false;

	private EditText etUser;
	private EditText etPwd;
	private Button loginButton;
	private Context mContext;
	private ToggleButton pswbox;

	private ImageButton image;
	private PopupWindow selectPopupWindow = null;
	private OptionsAdapter optionsAdapter = null;
	/**
	 * User names shown in the dropdown; indices line up with list because initDatas fills both
	 * from the same query.
	 */
	private ArrayList<String> datas = new ArrayList<String>();

	private LinearLayout parent;
	private LinearLayout viewParent;
	private int pwidth;

	private Handler handler;

	private Button btProxy;

	private UserInfo userInfo;
	/**
	 * Saved accounts from InfoHelper, or null when there are none; initWidget fills the fields
	 * from entry 0.
	 */
	List<UserInfo> list = null;

	private ProgressDialog mProgressDialog;

	private InputMethodManager imm;

	private ImageView btBack;
	private ImageView btOK;

	/**
	 * Encrypted request string set by getReqAccount; if encryption throws it keeps its last value,
	 * and it is saved to preferences on success.
	 */
	private String account;

	private ListView listView = null;

	private ExitReceiver mSignOutReceiver;

	private String user;
	private String psw;
	/**
	 * False until the first window-focus change has built the dropdown; the select button ignores
	 * taps before then.
	 */
	private boolean flag = false;
	/**
	 * Mirrors the remember-password toggle and decides whether the password is stored with the
	 * account record.
	 */
	private boolean pswFlag = false;

	/**
	 * A nonzero what is taken as a string resource id; what 0 reads the toast text from the bundle
	 * key msg.
	 */
	public Handler mBaseHandler = new Handler() {

		public void handleMessage(Message msg) {

			int what = msg.what;

			if (what != 0) {
				showToast(msg.what);// 显示Toast信息
			} else {
				showToast(msg.getData().get("msg").toString());

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because the platform rejects window feature requests
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.loginnew);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		etUser = (EditText) this.findViewById(R.id.etLoginUsername);
		// Fields start non-focusable so the keyboard does not open on entry; onClick makes a field
		// focusable on its first tap.
		etUser.setFocusable(false);
		etUser.setOnClickListener(this);
		etPwd = (EditText) this.findViewById(R.id.etPwd);
		etPwd.setFocusable(false);
		etPwd.setOnClickListener(this);

		btBack = (ImageView) this.findViewById(R.id.top_back);
		btOK = (ImageView) this.findViewById(R.id.top_ok);

		btBack.setOnClickListener(this);

		btOK.setOnClickListener(this);

		pswbox = (ToggleButton) this.findViewById(R.id.remeberpsw);

		btProxy = (Button) this.findViewById(R.id.proxy_setting);

		btProxy.setOnClickListener(this);

		pswbox.setOnCheckedChangeListener(this);

		loginButton = (Button) this.findViewById(R.id.bnLogin);
		loginButton.setOnClickListener(this);

		// Closes this screen when the app-wide finish broadcast arrives; the receiver is
		// unregistered in onDestroy.
		if (mSignOutReceiver == null) {
			mSignOutReceiver = new ExitReceiver(this);
			IntentFilter intentFilter = ActivityUtil.getFinishIntentFilter();
			this.registerReceiver(mSignOutReceiver, intentFilter);
		}
		userInfo = new UserInfo();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once, since the body sets flag. It waits until here because parent.getWidth(), used
		// for the popup width, is zero before layout.
		while (flag == false) {
			initDatas();
			initWidget();
			flag = true;

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(mSignOutReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v == btBack) {
			this.finish();
		}
		if (v == etUser) {
			etUser.setFocusable(true);
			etUser.setFocusableInTouchMode(true);
			etUser.requestFocus();
			imm.showSoftInput(v, 0);

		}

		if (v == etPwd) {
			etPwd.setFocusable(true);
			etPwd.setFocusableInTouchMode(true);
			etPwd.requestFocus();
			imm.showSoftInput(v, 0);

		}

		if (v == loginButton) {
			// Copied into fields because encodeToBase64 reads user and psw on the background
			// thread.
			user = etUser.getText().toString().trim();
			psw = etPwd.getText().toString().trim();
			if (user == null || user.equals("") || psw == null
					|| psw.equals("")) {
				showToast("请输入用户名和密码");
			} else {
				// A new task each time, since an AsyncTask instance can execute only once.
				LoginTask loginTask = new LoginTask();
				loginTask.execute();
			}
		}

		if (v == btOK) {
			user = etUser.getText().toString().trim();
			psw = etPwd.getText().toString().trim();
			if (user == null || user.equals("") || psw == null
					|| psw.equals("")) {
				showToast("请输入用户名和密码");
			} else {
				LoginTask loginTask = new LoginTask();
				loginTask.execute();
			}
		}

		if (v == btProxy) {
			Intent intent = new Intent();
			intent.setClass(this, ProxySettingActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * @param str
	 *            必须为有效字符串且非空
	 */
	public void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param msg
	 *            必须为有效字符串资源id
	 */
	public void showToast(int msg) {

		showToast(getString(msg));
	}

	/**
	 * Builds userName=<Base64 of user>&password=<Base64 of psw>, using each string's
	 * platform-default bytes.
	 */
	private String encodeToBase64() {

		final String[] temp = {
				new String(Base64.encodeBase64(user.getBytes())),
				new String(Base64.encodeBase64(psw.getBytes())) };
		String base64UserName = temp[0];
		String base64Password = temp[1];

		return "userName=" + base64UserName + "&password=" + base64Password;
	}

	/**
	 * Encrypts the query string with DESedeUtil and URL-encodes it, keeping the result in account.
	 * On failure it prints the exception and returns the previous account, which is null on the
	 * first attempt.
	 */
	private String getReqAccount(String userInfor) {
		try {
			account = URLEncoder.encode(DESedeUtil.encrypt(userInfor,
					"YOUR_DES_KEY"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return account;
	}

	/**
	 * Exceptions caught in doInBackground are kept in these fields so onPostExecute, on the UI
	 * thread, can choose the error toast.
	 */
	class LoginTask extends AsyncTask<Void, Void, LoginMessage> {
		SocketException socketException;
		UnknownHostException unknownHostException;
		RedirectsException redirectsException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imm.hideSoftInputFromWindow(etUser.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etPwd.getWindowToken(), 0);
			mProgressDialog.setMessage(getString(R.string.login_logining));
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						// Cancelling the dialog cancels the task with interruption, so
						// onPostExecute is not called.
						public void onCancel(DialogInterface dialog) {
							LoginTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected LoginMessage doInBackground(Void... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();

			try {
				// Encodes, then encrypts, then sends; any exception caught below leads to a null
				// result.
				return qm.vdiskLogin(getReqAccount(encodeToBase64()));
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (SocketException e) {
				socketException = e;
			} catch (UnknownHostException e) {
				unknownHostException = e;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only after an exception; onPostExecute reads null as failure.
			return null;

		}

		@Override
		protected void onPostExecute(LoginMessage msg) {
			if (msg != null) {
				// Only code "1" counts as success; any other code dismisses the dialog, shows the
				// server's message and leaves the user here.
				if (msg.getCode().equals("1")) {
					SharedPreferencesUtil util = new SharedPreferencesUtil(
							mContext);
					util.saveString("account", account);
					util.saveString("username", etUser.getText().toString()
							.trim());
					util.saveString("password", etPwd.getText().toString());
					util.saveString("maxfilesize", msg.getMaxFileSize());
					util.saveString("maxfilecount", msg.getMaxFileCount());
					util.saveString("cameraid", msg.getCameraId());
					util.saveString("videoid", msg.getVideoId());

					// The progress dialog stays up until FirstGetFileInfoTask finishes and moves
					// on to MainActivity.
					FirstGetFileInfoTask task = new FirstGetFileInfoTask();
					task.execute();
					
					FirstGetQueueInfoTask firstGetQueueInfoTask = new FirstGetQueueInfoTask();
					firstGetQueueInfoTask.execute();
					// 登录成功后，清空本地缓存的信息
					InfoHelper.clearNotepadInfo(mContext);
					InfoHelper.clearNotepadTypeInfo(mContext);
					InfoHelper.clearDiskAndFileInfo(mContext);
					InfoHelper.clearFriendsDiskInfo(mContext);
					userInfo.setUsername(etUser.getText().toString().trim());
					// The password is stored with the account only when the toggle is on;
					// otherwise an empty string is stored.
					userInfo.setPassword(pswFlag ? etPwd.getText().toString().trim() : "");
					userInfo.setRemPsw(pswFlag);
					userInfo.setCreateTime(StringUtil.getCurrentTime());
					// Adds a new record, or updates the existing one when the typed name is
					// already in datas.
					if (!isExist()) {
						InfoHelper.addUserInfo(mContext, userInfo);
					} else {
						InfoHelper.updateUserInfo(mContext, userInfo);
					}

					if (LoginorRegisterActivity.instance != null) {
						LoginorRegisterActivity.instance.finish();
					}

				} else {
					mProgressDialog.dismiss();
					showToast(msg.getMessage());
				}
			} else {
				mProgressDialog.dismiss();
				// If no network exception was recorded, the failure is shown as a server
				// connection failure; otherwise a network message suggests turning on the proxy.
				if (socketException == null && unknownHostException == null
						&& redirectsException == null) {

					Toast.makeText(mContext, "服务器连接失败", Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(mContext, "网络连接失败，如果需要代理上网，请开启代理",
							Toast.LENGTH_LONG).show();
				}

			}

		}
	}

	/**
	 * 登录后获取文件信息，完成后进入主界面
	 */
	private class FirstGetFileInfoTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Asks the transfer service for file info. A RemoteException is only printed, so the app
		 * still moves on to MainActivity.
		 */
		@Override
		protected Void doInBackground(Void... parm) {
			App app = (App) mContext.getApplicationContext();
			ITransferService mTransferService = app.getTransferService();
			try {
				mTransferService.firstGetFileInfo();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void parm) {
			// Closes the dialog that LoginTask left open, opens MainActivity, and finishes both
			// this screen and the chooser.
			mProgressDialog.dismiss();
			Intent intent = new Intent();
			intent.setClass(mContext, MainActivity.class);
			startActivity(intent);
			finish();
			if (LoginorRegisterActivity.instance != null) {
				LoginorRegisterActivity.instance.finish();
			}

		}
	}

	/**
	 * Loads the transfer queue from the database through the service; it is started together with
	 * FirstGetFileInfoTask, and nothing happens on completion.
	 */
	private class FirstGetQueueInfoTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... parm) {
			App app = (App) mContext.getApplicationContext();
			ITransferService mTransferService = app.getTransferService();
			try {
				mTransferService.getQueueListFromDb();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void parm) {

		}
		

	}

	@Override
	public void onResume() {
		super.onResume();

		// Session tracking through MobclickAgent, paired with the call in onPause.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * Fills the fields from the first saved account, then wires the select button and builds the
	 * dropdown. Must run after initDatas and after layout, since it reads list and the width of
	 * parent.
	 */
	private void initWidget() {
		if (list != null) {
			etUser.setText(list.get(0).getUsername());

			if (list.get(0).getRemPsw() == true) {
				pswbox.setChecked(true);
				etPwd.setText(list.get(0).getPassword());
			}

			else {
				pswbox.setChecked(false);
				etPwd.setText("");
			}
		}

		// Handler backed by this activity's Callback; it is passed to OptionsAdapter so row taps
		// reach handleMessage.
		handler = new Handler(this);

		parent = (LinearLayout) findViewById(R.id.rlInputLayout);
		viewParent = (LinearLayout) findViewById(R.id.rlLayout);
		image = (ImageButton) findViewById(R.id.select);
		pwidth = parent.getWidth();
		image.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Clears the fields and hides the form while the dropdown is open; dismiss() shows
				// the form again.
				if (flag) {
					etPwd.setText("");
					etUser.setText("");
					pswbox.setChecked(false);
					viewParent.setVisibility(View.INVISIBLE);
					loginButton.setVisibility(View.INVISIBLE);
					popupWindowShowing();

				}

			}
		});
		initPopupWindow();

		selectPopupWindow.setOnDismissListener(new OnDismissListener() {

			public void onDismiss() {
				dismiss();
			}
		});
	}

	/**
	 * Reloads list from storage and rebuilds datas to match; returns true when list is non-null.
	 */
	private boolean initDatas() {
		Boolean flage = false;
		datas.clear();
		list = InfoHelper.getUserListInfo(mContext);

		if (list != null) {
			for (UserInfo userInfo : list) {
				datas.add(userInfo.getUsername());
			}
			flage = true;
		}
		return flage;
	}

	private void initPopupWindow() {
		View loginwindow = this.getLayoutInflater().inflate(
				R.layout.login_options, null);

		listView = (ListView) loginwindow.findViewById(R.id.list);
		listView.setDividerHeight(0);
		optionsAdapter = new OptionsAdapter(this, handler, datas);

		listView.setAdapter(optionsAdapter);

		// Width matches the input layout. The window is focusable so that taps reach the list.
		selectPopupWindow = new PopupWindow(loginwindow, pwidth,
				LayoutParams.WRAP_CONTENT, true);

		selectPopupWindow.setOutsideTouchable(true);
		// Together with setOutsideTouchable, the background drawable lets a tap outside close the
		// popup.
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void popupWindowShowing() {

		selectPopupWindow.showAsDropDown(parent, 0, 0);
	}

	/**
	 * Also called by the popup's dismiss listener, so every close brings the form back.
	 */
	public void dismiss() {
		selectPopupWindow.dismiss();
		viewParent.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Messages from OptionsAdapter. What 1 carries selIndex and fills the fields from that
	 * account; what 2 carries delIndex and deletes that account. Returns false, so the Handler's
	 * own handleMessage also runs.
	 */
	public boolean handleMessage(Message message) {

		Bundle data = message.getData();
		switch (message.what) {

		case 1:
			int selIndex = data.getInt("selIndex");
			etUser.setText(datas.get(selIndex));

			// selIndex works for both datas and list because they line up.
			if (list.get(selIndex).getRemPsw() == true) {
				pswbox.setChecked(true);
				etPwd.setText(list.get(selIndex).getPassword().toString());

			} else {
				pswbox.setChecked(false);
				etPwd.setText("");

			}

			// Closing the popup triggers dismiss(), which restores the form.
			selectPopupWindow.dismiss();
			break;
		case 2:
			int delIndex = data.getInt("delIndex");
			// Deletes from storage, then reloads datas. A new adapter is set so the list shows the
			// updated names.
			InfoHelper.deleteUserInfo(mContext, datas.get(delIndex));
			datas.remove(delIndex);
			initDatas();
			optionsAdapter = new OptionsAdapter(this, handler, datas);
			listView.setAdapter(optionsAdapter);
			optionsAdapter.notifyDataSetChanged();

			break;
		default:
			break;

		}
		return false;
	}

	/**
	 * True when a saved account with the typed, trimmed name has a different remember flag or
	 * password than the current input.
	 */
	private Boolean isDifferent() {
		Boolean isDif = false;

		for (UserInfo userInfo : list) {
			if (userInfo.getUsername().equals(
					etUser.getText().toString().trim())) {

				if (!(userInfo.getRemPsw().equals(pswFlag))
						|| !(userInfo.getPassword().equals(etPwd.getText()
								.toString().trim()))) {

					isDif = true;
					break;
				}

			}

		}

		return isDif;
	}

	/**
	 * Compares the untrimmed typed text with each name in datas, scanning the whole list.
	 */
	private Boolean isExist() {
		Boolean isExist = false;

		for (String name : datas) {
			if (etUser.getText().toString().equals(name)) {
				isExist = true;
			}
		}
		return isExist;
	}

	/**
	 * Keeps pswFlag in step with the remember toggle; LoginTask reads the flag when it saves the
	 * account.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		SharedPreferencesUtil ps = new SharedPreferencesUtil(mContext);
		App app = (App) getApplicationContext();

		if (isChecked) {

			switch (buttonView.getId()) {
			case R.id.remeberpsw:

				pswFlag = true;

				break;

			}

		} else {

			switch (buttonView.getId()) {
			case R.id.remeberpsw:

				pswFlag = false;
				break;
			}

		}

	}
}
