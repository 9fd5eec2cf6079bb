/*
 * Lets the user change their password. The three password fields are validated on the confirm
 * click, and a ModifyPswTask then sends the old and new values through the application's
 * QuareManager off the UI thread. onClick writes oldPassWord and newPassWord before the task
 * starts, and the task reads them in the background and on completion. On a success code the
 * stored user record gets the new password and the user is sent to LoginActivity; a redirect
 * failure also returns to login.
 */
package com.lorsanex.vdisk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.model.UserInfo;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

public class ModifyPswActivity extends BaseActivity {

	private EditText oldPsw;
	private EditText newPsw;
	private EditText confirmPsw;
	private InputMethodManager imm;
	private String oldPassWord;
	private String newPassWord;
	private ProgressDialog mProgressDialog;
	private Button bt_confirm;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;
		setIsTop(false);
		setView(R.layout.change_psw);
		setTitleBar("修改密码");
		baseView.ibBack.setVisibility(View.VISIBLE);
		baseView.ibRight.setVisibility(View.INVISIBLE);
		baseView.ibBack.setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 键盘操作
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Each field starts non-focusable so the keyboard does not open on arrival; onClick makes
		// a field focusable and shows the keyboard only once it is tapped.
		oldPsw = (EditText) findViewById(R.id.et_old_psw);
		oldPsw.setFocusable(false);
		oldPsw.setOnClickListener(this);

		newPsw = (EditText) findViewById(R.id.et_new_psw);
		newPsw.setFocusable(false);
		newPsw.setOnClickListener(this);

		confirmPsw = (EditText) findViewById(R.id.pwd_confirm);
		confirmPsw.setFocusable(false);
		confirmPsw.setOnClickListener(this);

		bt_confirm = (Button) findViewById(R.id.bt_confirm);
		bt_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v == oldPsw || v == newPsw || v == confirmPsw) {
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			imm.showSoftInput(v, 0);
		} else if (v == bt_confirm) {
			imm.hideSoftInputFromWindow(oldPsw.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(newPsw.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(confirmPsw.getWindowToken(), 0);
			oldPassWord = oldPsw.getText().toString().trim();
			newPassWord = newPsw.getText().toString().trim();
			String psw = confirmPsw.getText().toString().trim();
			// Checks run in order on trimmed text: the two new entries must match, then the old
			// and the new password must each be 6 to 20 characters. For example, a 5-character old
			// password such as "abc12" is rejected before anything is sent.
			if (!newPassWord.equals(psw)) {
				showToast("新密码前后输入不一致！");
			} else {
				if (oldPassWord.length() < 6 || oldPassWord.length() > 20) {
					showToast("请输入6到20位字符的原始密码！");
				} else if (newPassWord.length() < 6
						|| newPassWord.length() > 20) {
					showToast("请输入6到20位字符的新密码！");
				} else {
					new ModifyPswTask().execute();
				}
			}
		} else if (v == baseView.ibBack) {
			this.finish();
		}

	}

	@Override
	protected void handleTitleEvent(View view, int leftOrRight) {

	}

	/**
	 * The two exception fields record why doInBackground returned null, so onPostExecute can
	 * choose which message to show.
	 */
	class ModifyPswTask extends AsyncTask<Void, Void, ReturnMessage> {
		private Exception mTaskException;
		private RedirectsException redirectsException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imm.hideSoftInputFromWindow(newPsw.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(oldPsw.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(confirmPsw.getWindowToken(), 0);
			mProgressDialog.setMessage(getString(R.string.modifying));
			// Cancelling the dialog cancels the task, and AsyncTask then calls onCancelled instead
			// of onPostExecute, so no result handling or navigation happens.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ModifyPswTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(Void... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				// A RedirectsException is kept apart from other exceptions because onPostExecute
				// handles it by returning to the login screen rather than only showing a toast.
				return qm.modifyPsw(oldPassWord, newPassWord);

			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			ModifyPswActivity.this.mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				ModifyPswActivity.this.finish();
			} else if (mTaskException != null) {
				showToast("修改密码失败！");
				mProgressDialog.dismiss();
			} else {
				// Code "1" marks success; any other code shows the server's message and leaves the
				// user on this screen.
				if (msg.getCode().equals("1")) {
					SharedPreferencesUtil util = new SharedPreferencesUtil(
							mContext);
					// The saved record keeps the username read from shared preferences, stores the
					// new password with remember-password set, and stamps the current time, so the
					// locally stored credentials match the changed password.
					UserInfo userInfo = new UserInfo();
					userInfo.setUsername(util.readString("username"));
					userInfo.setPassword(newPassWord);

					userInfo.setRemPsw(true);
					userInfo.setCreateTime(StringUtil.getCurrentTime());
					InfoHelper.updateUserInfo(mContext, userInfo);
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					ModifyPswActivity.this.finish();
					showToast(msg.getMessage() + "请重新登录！");
				} else {
					showToast(msg.getMessage());
				}
			}
		}

	}
}
