/*
 * Shows an update prompt and, if the user accepts, downloads the package on a background thread
 * and opens the system installer. DownFile reports to a Handler made on the calling thread: what 0
 * sets the bar maximum from the content length, 1 updates progress, 2 closes the bar and installs,
 * and 3 shows an error toast. Declining saves verCode under "notnowver". The dialog and isShow
 * fields keep a second prompt from stacking while one is visible.
 */
package com.lorsanex.vdisk.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class UpdateVersionUtil {

	private ProgressDialog pBar;
	
	private Dialog dialog;
	private boolean isShow;
	private int FileLength;
	private int DownedFileLength = 0;

	private QuareManager qm;
	
	public void newVersionUpdate(final Context context,
			QuareManager quaremanager, final String verCode, String verName,final String description,
			final String url) {
		// A new prompt is built unless a dialog is already showing and isShow is still true.
		if (dialog == null || !dialog.isShowing() || !isShow) {
			
			qm = quaremanager;
			// The Handler binds to the calling thread's Looper, so this method must run on the UI
			// thread. That lets the download thread update the ProgressDialog safely.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (!Thread.currentThread().isInterrupted()) {
						switch (msg.what) {
						case 0:
							pBar.setMax(FileLength);
							break;
						case 1:
							pBar.setProgress(DownedFileLength);
							break;
						case 2:
							pBar.cancel();
							UpdateVersionUtil.this.installApk(context);
							break;
						case 3:
							Toast.makeText(context.getApplicationContext(),"下载出错,请重试", Toast.LENGTH_LONG).show();
							pBar.cancel();
							break;
						}
					}
				}
			};

            StringBuffer sb = new StringBuffer();
            sb.append("发现新版本:");
            sb.append(verName);
            sb.append("\n");
            sb.append("更新内容：");
            sb.append("\n");
            sb.append(description);
			dialog = new AlertDialog.Builder(context)
					.setTitle("软件更新")
					.setMessage(sb.toString())
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The counter is reset so that a retry starts its progress
									// from zero.
									DownedFileLength = 0;
									pBar = new ProgressDialog(context);
									pBar.setTitle("正在下载");
									pBar.setMessage("请稍候...");
									pBar.setProgress(0);
									pBar.setIndeterminate(false);
									pBar.setCancelable(true);
									pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									pBar.show();
									Thread thread = new Thread() {
										public void run() {
											try {
												// DownFile already turns its own failures into
												// message 3, so nothing further is done here.
												DownFile(handler,url);
											} catch (Exception e) {
											}
										}
									};
									thread.start();
								}
							})
					.setNegativeButton("暂不更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SharedPreferencesUtil spu = new SharedPreferencesUtil(context);
									// Records the declined version code, and isShow is reset so
									// the next call can prompt again.
									spu.saveString("notnowver", verCode);
									isShow = false;
								}
							}).create();
			dialog.show();
			isShow = true;
		}
	}

	private void DownFile(Handler handler, String url) {
		InputStream is = null;
		FileOutputStream fileOutputStream = null;
		try {
			// The request is built by QuareManager and executed on its shared static HTTP client.
			HttpGet get = qm.storedownload(url);
			HttpResponse response = QuareManager.mHttpClient.execute(get);
			// An error reply is no package: it ends as a failed download.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				response.getEntity().consumeContent();
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			}
			HttpEntity entity = response.getEntity();
			// getContentLength is cast to int for the bar maximum that message 0 sets.
			FileLength = (int) entity.getContentLength();
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
			is = entity.getContent();
			if (is != null) {

				File file = new File(Environment.getExternalStorageDirectory(),
						"XinhuaYunpanSetup.apk");
				fileOutputStream = new FileOutputStream(file);

				// Each read of up to 1024 bytes posts one progress message; a 2 MB file, for
				// example, posts at least 2048 of them.
				byte[] buf = new byte[1024];

				int ch = -1;
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					DownedFileLength += ch;

					Message msg1 = new Message();
					msg1.what = 1;
					handler.sendMessage(msg1);
				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			// Message 2 is posted only after the file is flushed and closed, so the installer
			// always sees the complete package.
			Message msg2 = new Message();
			msg2.what = 2;
			handler.sendMessage(msg2);
		} catch (Exception e) {
			Message msg3 = new Message();
			msg3.what = 3;
			handler.sendMessage(msg3);
			e.printStackTrace();
		} finally {
			// Both streams are closed again on every path. Closing an already closed
			// FileOutputStream has no effect, and close errors are ignored.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

	}

	private void installApk(Context context) {
		// Closing the prompt and resetting isShow lets a later newVersionUpdate show again.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			isShow = false;
		}
		File file = null;
		file = new File(Environment.getExternalStorageDirectory(),
				"XinhuaYunpanSetup.apk");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the context may not be an Activity. The same fixed file name
		// that DownFile writes is used here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

	}
}
