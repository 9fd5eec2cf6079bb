/*
 * Builds share texts for a cloud file and offers them through a pop-up of share targets.
 * shareFileInfo loads the local file record. If the record has no public URL, FilePublicTask first
 * asks the server through QuareManager.fileEdit to change it, and its onPostExecute then builds
 * the texts and opens the pop-up. Otherwise the texts are built and the pop-up opens at once.
 * mSharestr (for social posts) and mShareSms (for SMS and email bodies) are shared state that
 * SharePopWindow clicks and WeiboSendTask read later. The weibo target runs WeiboLoginTask, which
 * on success starts WeiboSendTask, and later clicks skip the login.
 */
package com.lorsanex.vdisk.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import com.umeng.api.sns.UMSnsService;
import com.lorsanex.vdisk.BaseActivity;
import com.lorsanex.vdisk.FileShareActivity;
import com.lorsanex.vdisk.LoginActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.view.ItemPopWindow;

public class ShareFileUtil {
	private static final String TAG = "ShareFileUtil";
	private static final boolean DEBUG = false;

	/**
	 * Text used for the SMS body and the email body: file name, public URL and, when set, the
	 * access code.
	 */
	private String mShareSms = "";

	/**
	 * Kept only so the email branch can pass it to FileShareActivity as the "fileid" extra.
	 */
	private int fileid;

	private BaseActivity mActivity;

	private View mBaseView;

	/**
	 * Set by shareFileInfo and cleared after every FilePublicTask that ends without an exception.
	 * While it is null, a successful make-public only shows a toast and opens no pop-up.
	 */
	private FileInfo mShareFile;

	private SharePopWindow sharePopWindow;

	/**
	 * Set only by a WeiboLoginTask that gets code "0", so each later weibo click goes straight to
	 * WeiboSendTask.
	 */
	private boolean mIsWeiboLogined;

	private ProgressDialog mProgressDialog;

	/**
	 * The caller's value picks the progress message in onPreExecute. doInBackground then
	 * overwrites it from the file's current URL, and the result toasts follow that value.
	 */
	private boolean mIsSetPublic;

	private String mSharestr = "";

	/**
	 * Must run on the UI thread, because it may start an AsyncTask and show dialogs. The view is
	 * the anchor for the share pop-up.
	 */
	public void shareFileInfo(BaseActivity activity, int fileId, View view) {

		mShareFile = InfoHelper.getFileInfo(activity, fileId);
		fileid = fileId;
		mBaseView = view;
		mProgressDialog = new ProgressDialog(activity);
		mActivity = activity;

		if (mShareFile != null) {
			// An empty public URL means the file is not shared yet, so it is made public first and
			// the rest of the flow continues in FilePublicTask.onPostExecute.
			if (mShareFile.getPublicUrl().equals("")) {
				publicFileInfo(mShareFile, true);
			} else {

				mSharestr = new StringBuilder(
						mActivity.getString(R.string.weibo_share)).append(
						mShareFile.getPublicUrl()).toString();
				mShareSms = "文件：" + mShareFile.getFileName() + " 分享地址："
						+ mShareFile.getPublicUrl();
				// A non-empty access code is appended to both texts, so recipients can open a
				// protected link.
				if (!mShareFile.getAccessPwd().equals("")) {
					mShareSms = new StringBuilder(mShareSms).append(
							" 文件提取码：").append(mShareFile.getAccessPwd())
							.toString();

					mSharestr = new StringBuilder(mSharestr).append(" 文件提取码：")
							.append(mShareFile.getAccessPwd()).toString();
				}
				// One pop-up instance is created per ShareFileUtil and reused. Dismissing it
				// before showing again avoids showing it twice.
				if (sharePopWindow != null) {
					sharePopWindow.dismiss();
				} else {
					sharePopWindow = new SharePopWindow(mBaseView);
				}

				sharePopWindow.showLikeQuickAction(0, 0);

			}
		} else {
			// Reached when InfoHelper has no local record for fileId.
			mActivity.showToast("分享失败，此文件不在云盘中");
		}
	}

	public void publicFileInfo(FileInfo fileInfo, boolean isSetPublic) {

		mIsSetPublic = isSetPublic;
		// A fresh task is needed on every call, because an AsyncTask instance can execute only
		// once.
		FilePublicTask filePublicTask = new FilePublicTask();
		filePublicTask.execute(fileInfo);
	}

	private class FilePublicTask extends
			AsyncTask<FileInfo, Integer, ReturnMessage> {

		private FileInfo fileinfo;
		private Exception mTaskException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mIsSetPublic) {
				mProgressDialog
						.setMessage(mActivity.getString(R.string.file_share));
			} else {
				mProgressDialog
						.setMessage(mActivity
								.getString(R.string.file_private_logining));
			}

			// Cancelling the dialog cancels the task. AsyncTask then calls onCancelled instead of
			// onPostExecute, so no toast or pop-up follows.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					FilePublicTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(FileInfo... parm) {
			fileinfo = parm[0];
			// The direction comes from the record itself: an empty URL toggles the file to public,
			// any other URL toggles it to private.
			if (fileinfo.getPublicUrl().equals("")) {
				mIsSetPublic = true;
			} else {
				mIsSetPublic = false;
			}

			App app = (App) mActivity.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			ReturnMessage rm = null;
			try {
				rm = qm.fileEdit(fileinfo, false);
			} catch (Exception t) {
				mTaskException = t;
			}
			return rm;
		}

		protected void onPostExecute(ReturnMessage msg) {
			if (mTaskException != null) {
				if (mIsSetPublic) {
					mActivity.showToast("请先设置为公开");
				} else {
					mActivity.showToast("设置私密失败");
				}
				mProgressDialog.dismiss();
			} else {
				// Code "1" means success. When making a file public, the message field carries the
				// new public URL.
				if (msg.getCode().equals("1")) {
					if (mIsSetPublic) {
						fileinfo.setPublicUrl(msg.getMessage());
						// mShareFile is non-null only when shareFileInfo started this task. A
						// direct publicFileInfo call just gets a success toast.
						if (mShareFile != null) {
							mSharestr = new StringBuilder(
									mActivity.getString(R.string.weibo_share))
									.append(fileinfo.getPublicUrl())
									.toString();
							mShareSms = "文件："
									+ fileinfo.getFileName()
									+ " 分享地址："
									+ fileinfo.getPublicUrl();
							if (!fileinfo.getAccessPwd().equals("")) {
								mShareSms = new StringBuilder(mShareSms)
										.append(" 文件提取码：")
										.append(fileinfo.getAccessPwd())
										.toString();
								mSharestr = new StringBuilder(mSharestr)
										.append(" 文件提取码：")
										.append(mShareFile.getAccessPwd())
										.toString();
							}
							if (sharePopWindow != null) {
								sharePopWindow.dismiss();
							}
							// The pop-up is always rebuilt here, anchored to the view given to
							// shareFileInfo.
							sharePopWindow = new SharePopWindow(mBaseView);
							sharePopWindow.showLikeQuickAction(0, 0);
						} else {
							mActivity.showToast("设置公开成功");
						}

					} else {
						fileinfo.setPublicUrl("");
						mActivity.showToast("设置私密成功");
					}
					// Stores the changed URL (new or cleared) locally, so the next shareFileInfo
					// sees the file as public or private.
					InfoHelper.updateFileInfo(mActivity, fileinfo);
				} else {
					mActivity.showToast(msg.getMessage());
				}

				// Cleared so that a later task result does not reopen the pop-up for a stale file.
				mShareFile = null;
				mProgressDialog.dismiss();
				// Code "10" sends the user to LoginActivity and closes the current activity.
				if (msg != null && msg.getCode().equals("10")) {
					Intent intent = new Intent();
					intent.setClass(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
					mActivity.finish();
				}

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
	}

	/**
	 * Posts mSharestr to the weibo through QuareManager, using the username and password saved in
	 * preferences; code "0" counts as success.
	 */
	private class WeiboSendTask extends
			AsyncTask<Void, Integer, ReturnMessage> {

		private Exception mTaskException;

		@Override
		protected ReturnMessage doInBackground(Void... parm) {

			App app = (App) mActivity.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			ReturnMessage rm = null;
			try {
				SharedPreferencesUtil spu = new SharedPreferencesUtil(mActivity);
				rm = qm.weiboSend(spu.readString("username"),
						spu.readString("password"), mSharestr);
			} catch (Exception t) {
				mTaskException = t;
			}
			return rm;
		}

		protected void onPostExecute(ReturnMessage msg) {
			if (mTaskException != null) {
				mActivity.showToast("新华微博分享失败");
			} else {
				if (msg.getCode().equals("0")) {
					mActivity.showToast("新华微博分享成功");
				} else {
					mActivity.showToast("新华微博分享失败");
				}

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
	}

	/**
	 * Logs in to the weibo with the saved credentials. On code "0" it remembers the login and
	 * chains WeiboSendTask; code "1" means the account is not enabled, and other codes pass
	 * silently.
	 */
	private class WeiboLoginTask extends
			AsyncTask<Void, Integer, ReturnMessage> {

		private Exception mTaskException;

		@Override
		protected ReturnMessage doInBackground(Void... parm) {

			App app = (App) mActivity.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			ReturnMessage rm = null;
			try {
				SharedPreferencesUtil spu = new SharedPreferencesUtil(mActivity);
				rm = qm.weiboLogin(spu.readString("username"),
						spu.readString("password"));
			} catch (Exception t) {
				mTaskException = t;
			}
			return rm;
		}

		protected void onPostExecute(ReturnMessage msg) {
			if (mTaskException != null) {
				mActivity.showToast("新华微博分享失败");
			} else {
				if (msg.getCode().equals("0")) {
					mIsWeiboLogined = true;
					WeiboSendTask weiboSendTask = new WeiboSendTask();
					weiboSendTask.execute();
				} else {
					if (msg.getCode().equals("1")) {
						mActivity.showToast("您的新华微博未开通");
					}

				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class SharePopWindow extends ItemPopWindow {

		public SharePopWindow(View anchor) {
			super(anchor, R.layout.umeng_share_shareto, 2);
		}

		/**
		 * super.onClick runs first. Then the RelativeLayout's id selects a target: the weibo
		 * tasks, UMSnsService, SMS or email.
		 */
		@Override
		public void onClick(View v) {
			super.onClick(v);
			if (v instanceof RelativeLayout) {
				RelativeLayout btn = (RelativeLayout) v;
				if (btn.getId() == R.id.btnToNewscn) {
					if (!mIsWeiboLogined) {
						WeiboLoginTask weiboLoginTask = new WeiboLoginTask();
						weiboLoginTask.execute();
					} else {
						WeiboSendTask weiboSendTask = new WeiboSendTask();
						weiboSendTask.execute();
					}

				}
								else if (btn.getId() == R.id.btnToTenc) {
									// The UMSnsService targets all receive the same mSharestr post
									// text.
									UMSnsService.shareToTenc(mActivity, mSharestr, null);
								}
								else if (btn.getId() == R.id.btnToRenR) {
									UMSnsService.shareToRenr(mActivity, mSharestr, null);
								}
								else if (btn.getId() == R.id.btnToSina) {
									UMSnsService.shareToSina(mActivity, mSharestr, null);
								} 
				else if (btn.getId() == R.id.btnToSms) {
					SharedPreferencesUtil spu = new SharedPreferencesUtil(mActivity);
					String username=spu.readString("username");
					// An "smsto:" URI with no number lets the user choose the recipient in the SMS
					// app.
					Intent sms = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:"));
					sms.putExtra("sms_body", "您的好友"+username+"希望和您分享他存在新华云盘上的文件： \n"
							+ mShareSms);
					// startActivity throws when no app handles the SMS intent, so that case
					// becomes a toast.
					try {
						mActivity.startActivity(sms);
					} catch (Exception e) {
						mActivity.showToast("系统短信模块错误");
					}
				}

				else if (btn.getId() == R.id.btnToEmail) {
					SharedPreferencesUtil spu = new SharedPreferencesUtil(mActivity);
					String username=spu.readString("username");
					String body="您的好友"+username+"希望和您分享他存在新华云盘上的文件： \n"
							+ mShareSms;
					
					// Email goes through FileShareActivity, which receives the prepared body and
					// the file id.
					Intent send = new Intent(mActivity,
							FileShareActivity.class);
					 send.putExtra("fileid",fileid); 
					send.putExtra("body", body);

					mActivity.startActivity(send);
				}
			}
		}
	}
}
