/*
 * Edits the proxy host, port and optional username and password, stores them through
 * SharedPreferencesUtil, and calls App.setProxy. On create, the fields are pre-filled from storage
 * only when "proxy_open" is true. Each text field starts non-focusable, so the first tap reaches
 * onClick, which makes it editable and opens the keyboard. The save and OK buttons check and store
 * the same way, but OK also closes the screen.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

/**
 * 设置代理.
 * 
 */

public class ProxySettingActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private EditText mEtUserName;// 用户名
	private EditText mEtPwd;// 密码
	private EditText mEtIp;
	private EditText mEtPort;
	private Button btSave;
	private ImageView btOK;
	private ImageView btBack;
	/**
	 * Used to show the soft keyboard when a field is tapped.
	 */
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setUpViews();

		SharedPreferencesUtil setting = new SharedPreferencesUtil(mContext);
		Boolean isSetting = setting.isActive("proxy_open", false);
		if (isSetting) {
			mEtIp.setText(setting.readString("proxy_ip"));
			// A stored port of 0 counts as unset and leaves the field blank, since a saved proxy
			// never has port 0.
			if (setting.readInt("proxy_port") != 0) {
				mEtPort.setText(String.valueOf(setting.readInt("proxy_port")));
			} else {
				mEtPort.setText("");
			}

			mEtUserName.setText(setting.readString("proxy_username"));
			mEtPwd.setText(setting.readString("proxy_password"));

		}

	}

	private void setUpViews() {

		setContentView(R.layout.porxy);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mEtIp = (EditText) findViewById(R.id.ip);
		// With focus off, a tap is sent to onClick. The field gets focus and the keyboard only
		// from there.
		mEtIp.setFocusable(false);
		mEtIp.setOnClickListener(this);
		mEtPort = (EditText) findViewById(R.id.port);
		mEtPort.setFocusable(false);
		mEtPort.setOnClickListener(this);
		mEtUserName = (EditText) findViewById(R.id.username);
		mEtUserName.setFocusable(false);
		mEtUserName.setOnClickListener(this);
		mEtPwd = (EditText) findViewById(R.id.psw);
		mEtPwd.setFocusable(false);
		mEtPwd.setOnClickListener(this);
		btSave = (Button) findViewById(R.id.save);
		btSave.setOnClickListener(this);
		btOK = (ImageView) findViewById(R.id.top_ok);
		btOK.setOnClickListener(this);
		btBack = (ImageView) findViewById(R.id.top_back);
		btBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Built on each click, so every button press reads and writes storage freshly.
		SharedPreferencesUtil util = new SharedPreferencesUtil(mContext);
		App app = (App) getApplicationContext();
		// The checks are separate if statements, but each compares v to a different view, so only
		// one branch runs per click.
		if (v == btBack) {
			finish();
		}
		if (v == mEtUserName) {
			mEtUserName.setFocusable(true);
			mEtUserName.setFocusableInTouchMode(true);
			mEtUserName.requestFocus();
			imm.showSoftInput(v, 0);

		}
		if (v == mEtPort) {
			mEtPort.setFocusable(true);
			mEtPort.setFocusableInTouchMode(true);
			mEtPort.requestFocus();
			imm.showSoftInput(v, 0);

		}
		if (v == mEtPwd) {
			mEtPwd.setFocusable(true);
			mEtPwd.setFocusableInTouchMode(true);
			mEtPwd.requestFocus();
			imm.showSoftInput(v, 0);
		}
		if (v == mEtIp) {
			mEtIp.setFocusable(true);
			mEtIp.setFocusableInTouchMode(true);
			mEtIp.requestFocus();
			imm.showSoftInput(v, 0);
		}
		if (v == btSave) {
			String ip = mEtIp.getText().toString();
			int port = 0;
			if (!mEtPort.getText().toString().equals("")) {
				// Text that is not a number, or a value outside int range, leaves the port at 0.
				try {
					port = Integer.valueOf(mEtPort.getText().toString());
				} catch (NumberFormatException e) {
				}
			}
			// An empty IP or port 0 (also a port that is not a number) only turns proxy_open off.
			// The previously stored IP, port and credentials are kept.
			if (ip.equals("") || port == 0) {
				util.saveActive("proxy_open", false);
				showToast("设置代理失败");
			} else {
				util.saveString("proxy_ip", ip);
				util.saveInt("proxy_port", port);
				util.saveActive("proxy_open", true);
				String username = mEtUserName.getText().toString();
				String password = mEtPwd.getText().toString();
				// Credentials are written only when both are non-empty, and removed when both are
				// cleared. Otherwise the previously stored pair stays.
				if (!username.equals("") && !password.equals("")) {
					util.saveString("proxy_username", username);
					util.saveString("proxy_password", password);
				} else if (username.equals("") && password.equals("")) {
					util.remove("proxy_username");
					util.remove("proxy_password");
				}
				showToast("设置代理成功!");
			}
			// Called after both outcomes, so turning the proxy off goes through it as well.
			app.setProxy();

		}

		// Checks and stores like the save button, then closes the screen whether the settings were
		// accepted or not.
		if (v == btOK) {
			String ip = mEtIp.getText().toString();
			int port = 0;
			if (!mEtPort.getText().toString().equals("")) {
				try {
					port = Integer.valueOf(mEtPort.getText().toString());
				} catch (NumberFormatException e) {
				}
			}
			if (ip.equals("") || port == 0) {
				util.saveActive("proxy_open", false);
				showToast("设置代理失败");
			} else {
				util.saveString("proxy_ip", ip);
				util.saveInt("proxy_port", port);
				util.saveActive("proxy_open", true);
				String username = mEtUserName.getText().toString();
				String password = mEtPwd.getText().toString();
				if (!username.equals("") && !password.equals("")) {
					util.saveString("proxy_username", username);
					util.saveString("proxy_password", password);
				} else if (username.equals("") && password.equals("")) {
					util.remove("proxy_username");
					util.remove("proxy_password");
				}
				showToast("设置代理成功!");
			}
			app.setProxy();
			finish();
		}
	}

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Loads the string resource and shows it through the String overload.
	 */
	public void showToast(int id) {
		showToast(this.getString(id));
	}

}
