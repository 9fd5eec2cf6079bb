/*
 * Hosts a four-tab screen whose tabs are switched by a row of radio buttons instead of the
 * TabHost's own indicators. onCreate builds one Intent per tab, wires the buttons to
 * onCheckedChanged, adds the tabs, and then checks one button chosen by the launching Intent's
 * "flage" extra. Checking a button makes the TabHost show the tab with the matching tag. The back
 * key opens a quit dialog instead of closing the screen.
 */
package com.lorsanex.vdisk;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.lorsanex.vdisk.util.DialogFactory;

/**
 * 底部导航菜单
 */
public class MainActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	/** 底部导航栏上的四个tab ***/
	private final String TAB_HOMEPAGE = "homepage_tab";
	/**
	 * setupIntent registers the tabs under these tags and onCheckedChanged looks them up, so both
	 * must use the same constants.
	 */
	private final String TAB_UPLOAD = "upload_tab";
	private final String TAB_DOWNLOAD = "download_tab";
	private final String TAB_SETTING = "setting_tab";

	private TabHost mHost;

	private Intent mHomepageIntent;
	private Intent mUploadIntent;
	private Intent mDownloadIntent;
	private Intent mSettingIntent;

	static final String TAG = "MainTabActivity";
	private RadioButton mHomepageRadioButton, UploadRadioButton,
			mSettingRadioButton, mDownloadRadioButton;
	public static boolean isExited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		mHomepageIntent = new Intent(this, HomepageActivity.class);
		mUploadIntent = new Intent(this, UpLoadActivity.class);
		mDownloadIntent = new Intent(this, DownLoadActivity.class);
		// The fourth tab, registered under TAB_SETTING, hosts FileListActivity.
		mSettingIntent = new Intent(this, FileListActivity.class);

		mHomepageRadioButton = (RadioButton) findViewById(R.id.radio_button0);
		UploadRadioButton = (RadioButton) findViewById(R.id.radio_button1);
		mDownloadRadioButton = (RadioButton) findViewById(R.id.radio_button2);
		mSettingRadioButton = (RadioButton) findViewById(R.id.radio_button3);
		// Listeners must be attached and the tabs added before any button is checked below,
		// because checking fires onCheckedChanged, which calls setCurrentTabByTag on mHost.
		initRadios();
		setupIntent();

		// A missing extra reads as 0 and, like any value other than 1 to 3, opens the homepage;
		// for example flage=2 checks the download button and shows the download tab.
		int flage = this.getIntent().getIntExtra("flage", 0);
		switch (flage) {
		case 1:
			UploadRadioButton.setChecked(true);
			break;

		case 2:
			mDownloadRadioButton.setChecked(true);
			break;
		case 3:
			mSettingRadioButton.setChecked(true);
			break;
		default:
			mHomepageRadioButton.setChecked(true);
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the ACTION_DOWN of the back key is consumed here, returning false after showing the
		// quit dialog; every other key and action goes through the default dispatch.
		boolean ret = true;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				ret = false;
				DialogFactory.createQuitDialog(MainActivity.this).show();
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}

	/**
	 * 为4个RadioButton添加onCheckedChanged()方法监听
	 */
	private void initRadios() {
		mHomepageRadioButton.setOnCheckedChangeListener(this);
		UploadRadioButton.setOnCheckedChangeListener(this);
		mSettingRadioButton.setOnCheckedChangeListener(this);
		mDownloadRadioButton.setOnCheckedChangeListener(this);
	}

	private void setupIntent() {
		mHost = getTabHost();

		mHost.addTab(buildTabSpec(TAB_HOMEPAGE, R.string.home,
				R.drawable.home_page, mHomepageIntent));
		mHost.addTab(buildTabSpec(TAB_UPLOAD, R.string.main_upload,
				R.drawable.uploading, mUploadIntent));
		mHost.addTab(buildTabSpec(TAB_DOWNLOAD, R.string.main_download,
				R.drawable.downloading, mDownloadIntent));
		mHost.addTab(buildTabSpec(TAB_SETTING, R.string.main_setting,
				R.drawable.setting, mSettingIntent));
	}

	/**
	 * The indicator uses the given label string and icon drawable, and the tab's content is the
	 * activity started by the given Intent.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mHost.newTabSpec(tag).setIndicator(getString(resLabel),
				getResources().getDrawable(resIcon)).setContent(content);
	}

	/**
	 * RadioButton选择改变时调用
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Calls reporting a button being unchecked are ignored, so only the newly checked button
		// switches the tab; an id other than the four buttons changes only the bar visibility.
		if (isChecked) {
			// The homepage shows its own bar, so this one is hidden on the home tab.
			findViewById(R.id.main_radio).setVisibility(
					buttonView.getId() == R.id.radio_button0 ? View.GONE : View.VISIBLE);
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				mHost.setCurrentTabByTag(TAB_HOMEPAGE);
				break;
			case R.id.radio_button1:
				mHost.setCurrentTabByTag(TAB_UPLOAD);
				break;
			case R.id.radio_button2:
				mHost.setCurrentTabByTag(TAB_DOWNLOAD);
				break;
			case R.id.radio_button3:
				mHost.setCurrentTabByTag(TAB_SETTING);
				break;
			}
		}
	}

}
