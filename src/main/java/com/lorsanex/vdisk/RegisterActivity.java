/*
 * Runs a registration screen that checks the account, password, e-mail and confirmation fields on
 * the device and then sends them to the application's QuareManager on a background AsyncTask. The
 * text fields start out unable to take focus. Tapping one makes it focusable and shows the
 * keyboard. The title-bar OK image and the register button run the same chain of checks, and the
 * first failing check shows a toast and stops. RegisterTask shows the shared progress dialog while
 * the request runs. On result code "1" it saves the credentials through InfoHelper, opens
 * LoginActivity, and finishes both this screen and LoginorRegisterActivity.instance.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.model.UserInfo;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.StringUtil;

import java.net.SocketException;
import java.net.UnknownHostException;

public class RegisterActivity extends Activity implements OnClickListener {
	private Context mContext;
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	private Button mBtRegister;
	private ImageView btBack, btOK;

	private EditText mEtPwd, mEtAccount, mEtEmail, mEtPwdConfirm;
	/**
	 * Created once in setUpViews, which onCreate always calls. It is shared by
	 * RegisterTask.onPreExecute, RegisterTask.onPostExecute and onDestroy.
	 */
	ProgressDialog pd;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setUpViews();

	}

	private void setUpViews() {
		setContentView(R.layout.registernew);

		// 设置title
		btBack = (ImageView) findViewById(R.id.top_back);
		btOK = (ImageView) findViewById(R.id.top_ok);
		btBack.setOnClickListener(this);
		btOK.setOnClickListener(this);

		pd = new ProgressDialog(mContext);
		pd.setMessage(getString(R.string.register_logining));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		// 密码框
		mEtPwd = (EditText) findViewById(R.id.etpwd111);
		// Each field starts unfocusable, so a tap reaches onClick instead of the field. onClick
		// then makes the field focusable and opens the keyboard. Without the click listener the
		// field could never take input.
		mEtPwd.setFocusable(false);
		mEtPwd.setOnClickListener(this);

		mEtAccount = (EditText) findViewById(R.id.etaccount);
		mEtAccount.setFocusable(false);
		mEtAccount.setOnClickListener(this);

		mEtEmail = (EditText) findViewById(R.id.etemail);
		mEtEmail.setFocusable(false);
		mEtEmail.setOnClickListener(this);

		mEtPwdConfirm = (EditText) findViewById(R.id.etpwd_confirm);
		mEtPwdConfirm.setFocusable(false);
		mEtPwdConfirm.setOnClickListener(this);

		mBtRegister = (Button) findViewById(R.id.btregister);
		mBtRegister.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == btBack) {
			this.finish();
		} else if (v == btOK) {
			// 收起键盘
			imm.hideSoftInputFromWindow(mEtAccount.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtEmail.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtPwd.getWindowToken(), 0);
			// 获取输入框的内容
			String account = mEtAccount.getText().toString().trim();
			String email = mEtEmail.getText().toString().trim();
			String pwd = mEtPwd.getText().toString().trim();
			String pwdConfirm = mEtPwdConfirm.getText().toString().trim();

			// 检查各个框是否填写正确

			// 用户名长度检查
			if (!StringUtil.checkLength(account, 3, 15)) {
				showToast(R.string.regist_account_check);
			}
			// 密码不能为空
			else if (StringUtil.isEmpty(pwd)) {
				showToast(R.string.regist_password_check0);
			}
			// 密码长度检查
			else if (!StringUtil.checkLength(pwd, 6, 20)) {
				showToast(R.string.regist_password_check);
			}

			// 邮箱格式不正确
			else if (!StringUtil.checkEmail(email)) {
				showToast(R.string.regist_hint_email);
			}

			// 两次输入的密码不一致
			else if (!(pwd.equals(pwdConfirm))) {
				showToast(R.string.regist_passwordconfirm_check);
			} else {
				// 执行注册过程
				String[] params = new String[] { account, pwd, email };
				RegisterTask registerTask = new RegisterTask();
				registerTask.execute(params);
			}

		} else if (v == mBtRegister) {
			// 收起键盘
			imm.hideSoftInputFromWindow(mEtAccount.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtEmail.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtPwd.getWindowToken(), 0);
			// 获取输入框的内容
			String account = mEtAccount.getText().toString().trim();
			String email = mEtEmail.getText().toString().trim();
			String pwd = mEtPwd.getText().toString().trim();
			String pwdConfirm = mEtPwdConfirm.getText().toString().trim();

			// 检查各个框是否填写正确

			// 用户名长度检查
			if (!StringUtil.checkLength(account, 3, 15)) {
				showToast(R.string.regist_account_check);
			}
			// 密码不能为空
			else if (StringUtil.isEmpty(pwd)) {
				showToast(R.string.regist_password_check0);
			}
			// 密码长度检查
			else if (!StringUtil.checkLength(pwd, 6, 20)) {
				showToast(R.string.regist_password_check);
			}

			// 邮箱格式不正确
			else if (!StringUtil.checkEmail(email)) {
				showToast(R.string.regist_hint_email);
			}

			// 两次输入的密码不一致
			else if (!(pwd.equals(pwdConfirm))) {
				showToast(R.string.regist_passwordconfirm_check);
			}
			// 执行注册过程
			else {
				String[] params = new String[] { account, pwd, email };
				RegisterTask registerTask = new RegisterTask();
				registerTask.execute(params);
			}
		} else if (v == mEtAccount || v == mEtEmail || v == mEtPwd || v == mEtPwdConfirm) {
			// Focusability is switched on at the first tap and stays on. Later taps only request
			// focus again and show the keyboard.
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			imm.showSoftInput(v, 0); // 显示键盘
		}
	}

	@Override
	protected void onDestroy() {
		// A registration still running must not keep its dialog on the closed screen.
		pd.dismiss();
		super.onDestroy();
	}

	/**
	 * 显示提示
	 * 
	 * @param message
	 */
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示提示
	 * 
	 * @param stringResId
	 */
	public void showToast(int stringResId) {
		showToast(getString(stringResId));
	}

	/**
	 * Three network exception types are kept in fields instead of being rethrown. This lets
	 * onPostExecute, on the UI thread, tell a connection failure from any other failure. The
	 * account and password fields keep the submitted values so they can be saved after success.
	 */
	class RegisterTask extends AsyncTask<String, Void, ReturnMessage> {
		UnknownHostException unknownHostException;
		SocketException socketException;
		RedirectsException redirectsException;
		String account, pwd, email;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imm.hideSoftInputFromWindow(mEtAccount.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtEmail.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtPwd.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEtPwdConfirm.getWindowToken(), 0);

			pd.show();

		}

		/**
		 * 此处params依次为账号、密码、邮箱
		 * 
		 * @param params
		 *            <String>
		 */
		@Override
		protected ReturnMessage doInBackground(String... params) {

			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				account = params[0];
				pwd = params[1];
				email = params[2];

				return qm.vdiskregs(account, pwd, email);
			} catch (RedirectsException e) {
				// Every catch falls through to return null. onPostExecute then picks its message
				// from whichever exception field is set.
				redirectsException = e;
			} catch (SocketException e) {
				socketException = e;
			} catch (UnknownHostException e) {
				unknownHostException = e;
			} catch (Exception e) {
				// Other exceptions are only printed and set no field, so they end in the generic
				// failure toast.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReturnMessage result) {

			pd.dismiss();

			if (result != null) {
				// Only code "1" counts as success. Any other code shows the server's message and
				// leaves the screen open for another try.
				if (result.getCode().equals("1")) {
					showToast("注册成功！请登录");

					// The new account is stored with remember-password set and a creation time
					// from StringUtil.getCurrentTime before the screen is left.
					UserInfo userInfo = new UserInfo();

					userInfo.setUsername(account);
					userInfo.setPassword(pwd);
					userInfo.setRemPsw(true);
					userInfo.setCreateTime(StringUtil.getCurrentTime());
					// 保存管理用户名密码信息
					InfoHelper.addUserInfo(mContext, userInfo);
					// 跳转到登录界面

					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
					// Also finishes the screen reached through the static instance, so leaving
					// login does not return to it.
					LoginorRegisterActivity.instance.finish();
				} else {
					showToast(result.getMessage());
				}
			} else {
				// With no stored exception the screen stays open after a generic toast. A stored
				// network exception shows the connection or proxy message and closes the screen.
				if (socketException == null && unknownHostException == null && redirectsException == null) {
					Toast.makeText(mContext, "注册失败", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "网络连接失败，如果需要代理上网，请开启代理", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}
}
