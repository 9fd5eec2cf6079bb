/*
 * Binds transfer queue entries to rows of a list and turns taps on a row's buttons into transfer
 * service calls or into opening the finished file. getView picks the one button each row shows
 * from the entry's status and direction flag. It tags every button with that entry so onClick can
 * read the entry back. changeProgress edits entries in place, and the new figures reach the screen
 * when getView binds the row again. The service handle is fetched once from the application object
 * and shared by all click handlers.
 */
package com.lorsanex.vdisk.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsanex.vdisk.BaseActivity;
import com.lorsanex.vdisk.ImagePagerActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.ViewFileActivity;
import com.lorsanex.vdisk.constant.AppAction;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.StringUtil;

import java.io.File;

public class QueueAdapter extends BaseObservableListAdapter<Queue> implements
		OnClickListener {
	private static final String TAG = "QueueAdapter";
	private static final boolean DEBUG = com.lorsanex.vdisk.constant.AppSetting.DEBUG;
	private final LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * Used for cancel, pause and retry; a RemoteException from any of these is only printed, and
	 * nothing on the row changes.
	 */
	private ITransferService mTransferService = null;

	/**
	 * Fetches the transfer service once here, so the application context must be an App; the
	 * context itself must also be a BaseActivity, because onClick casts it to show toasts.
	 */
	public QueueAdapter(final Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		App app = (App) mContext.getApplicationContext();
		mTransferService = app.getTransferService();
	}

	/**
	 * Sets the transferred byte count on every entry whose id matches, so duplicate ids all get
	 * it; with no match the list is left unchanged. It does not redraw; the value shows when
	 * getView next binds that row.
	 */
	public void changeProgress(int id, long transferSize) {
		for (Queue item : list) {
			if (item.getId() == id) {
				item.setTransferSize(transferSize);
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means a new row: inflate it and cache its child views in a holder on
		// the tag. A recycled row reuses its holder, so every text and visibility below must be
		// set again for each entry.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.download_item, null);
			holder.ivFileicon = (ImageView) convertView
					.findViewById(R.id.fileicon);
			holder.tvFilename = (TextView) convertView
					.findViewById(R.id.filename);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.downloadProgress);
			holder.tvPercent = (TextView) convertView
					.findViewById(R.id.percent);
			holder.ivDeleteicon = (ImageView) convertView
					.findViewById(R.id.deleteicon);
			holder.btcheck = (ImageView) convertView
					.findViewById(R.id.checkicon);
			holder.btTry = (ImageView) convertView.findViewById(R.id.tryicon);
			holder.btPause = (ImageView) convertView.findViewById(R.id.pause);
			holder.btContinue = (ImageView) convertView
					.findViewById(R.id.btcontinue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Queue element = list.get(position);
		if (element != null) {
			// Float division, times 100, truncated: 512 of 2048 bytes gives 25. A zero file length
			// gives Infinity, which is clamped to 99 below, or NaN when nothing is transferred,
			// which casts to 0.
			int percent = (int) ((float) element.getTransferSize() / element
					.getFileLength() * 100);
			// A full transfer still reads 99 until the status becomes complete, which hides the
			// bar and shows end time and size instead.
			if (percent >= 100) {
				percent = 99;
			}
			// Keeps the text after the last slash; a path with no slash yields the whole path,
			// since lastIndexOf returns -1.
			String fileName = element.getLocalPath().substring(
					element.getLocalPath().lastIndexOf("/") + 1);
			holder.tvFilename.setText(fileName);
			holder.progress.setProgress(percent);
			holder.ivFileicon.setImageResource(ActivityUtil
					.loadFileType(element.getFileType()));
			// status: 0 waiting, 1 transferring, 2 paused, 4 complete, 5 failed
			if (element.getStatus() == 4) {
				holder.tvPercent.setText(element.getEndTime() + "   "
						+ StringUtil.formatSize(element.getFileLength()));
				holder.progress.setVisibility(View.GONE);
			} else if (element.getStatus() == 0) {
				holder.tvPercent.setText("等待中...");
				holder.progress.setVisibility(View.VISIBLE);
			} else {
				holder.tvPercent.setText(percent + "%");
				holder.progress.setVisibility(View.VISIBLE);
			}
			// flag: 0 upload, 1 download
			if (element.getFlag() == 1
					&& element.getStatus() == 4) {
				// Exactly one button is visible per row. A finished download shows check, an
				// active download shows pause, any failure shows retry and a paused entry shows
				// continue. Everything else, including waiting entries and uploads in progress or
				// done, shows delete.
				holder.ivDeleteicon.setVisibility(View.GONE);
				holder.btTry.setVisibility(View.GONE);
				holder.btContinue.setVisibility(View.GONE);
				holder.btPause.setVisibility(View.GONE);
				holder.btcheck.setVisibility(View.VISIBLE);
			} else if (element.getFlag() == 1
					&& element.getStatus() == 1) {
				holder.btPause.setVisibility(View.VISIBLE);
				holder.btTry.setVisibility(View.GONE);
				holder.btcheck.setVisibility(View.GONE);
				holder.ivDeleteicon.setVisibility(View.GONE);
				holder.btContinue.setVisibility(View.GONE);
			} else if (element.getStatus() == 5) {// 失败
				holder.btcheck.setVisibility(View.GONE);
				holder.ivDeleteicon.setVisibility(View.GONE);
				holder.btPause.setVisibility(View.GONE);
				holder.btContinue.setVisibility(View.GONE);
				holder.btTry.setVisibility(View.VISIBLE);
				// A failed upload resets the bar to 0, while a failed download keeps the percent
				// it reached.
				if (element.getFlag() == 0) {
					holder.tvPercent.setText("上传失败");
					holder.progress.setProgress(0);
				} else {
					holder.tvPercent.setText("下载失败");
					holder.progress.setProgress(percent);
				}
			} else if (element.getStatus() == 2) {
				holder.btPause.setVisibility(View.GONE);
				holder.btcheck.setVisibility(View.GONE);
				holder.ivDeleteicon.setVisibility(View.GONE);
				holder.btTry.setVisibility(View.GONE);
				holder.btContinue.setVisibility(View.VISIBLE);
			} else {
				holder.btcheck.setVisibility(View.GONE);
				holder.btTry.setVisibility(View.GONE);
				holder.btPause.setVisibility(View.GONE);
				holder.btContinue.setVisibility(View.GONE);
				holder.ivDeleteicon.setVisibility(View.VISIBLE);
			}
			// Tags and listeners are reset on every bind because a recycled row's buttons would
			// otherwise still point at the entry shown before.
			holder.ivDeleteicon.setTag(element);
			holder.btcheck.setTag(element);
			holder.btTry.setTag(element);
			holder.btPause.setTag(element);
			holder.btContinue.setTag(element);
			holder.ivDeleteicon.setOnClickListener(this);
			holder.btcheck.setOnClickListener(this);
			holder.btTry.setOnClickListener(this);
			holder.btPause.setOnClickListener(this);
			holder.btContinue.setOnClickListener(this);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The id checks are separate ifs rather than else-ifs, but each view id matches only one
		// branch.
		if (v.getId() == R.id.deleteicon) {
			Queue item = (Queue) v.getTag();
			if (item == null) {
				return;
			}
			try {
				mTransferService.cancelQueue(item.getId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (v.getId() == R.id.checkicon) {
			Queue item = (Queue) v.getTag();
			if (item == null) {
				return;
			}
			// Text files open in ViewFileActivity with path, type and id as extras. Images go to
			// the pager when the SDK level, parsed from the string Build.VERSION.SDK, is at least
			// FROYO. Other files, and images on older releases, go to FileUtil.openFile, where a
			// false result or any exception shows a toast.
			if (FileUtil.checkIsTextFile(item.getFileType())) {
				if (FileUtil.checkIsExist(item.getLocalPath())) {
					Intent intent = new Intent(mContext, ViewFileActivity.class);
					Bundle b = new Bundle();
					b.putString("fileName", item.getLocalPath());
					b.putString("type", item.getFileType());
					b.putInt("fileid", item.getId());
					intent.putExtras(b);
					mContext.startActivity(intent);
				} else {
					((BaseActivity) mContext).showToast("文件不存在");
				}

			} else {
				if (FileUtil.checkIsImageFile(item.getFileType())
						&& Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
					if (FileUtil.checkIsExist(item.getLocalPath())) {// 文件存在
						// The array built from this path is passed under the AppAction.IMAGES
						// extra key.
						String[] imgUrl = FileUtil.getLocalPath(item
								.getLocalPath(), mContext);
						Intent intent = new Intent(mContext,
								ImagePagerActivity.class);
						intent.putExtra(AppAction.IMAGES, imgUrl);
						mContext.startActivity(intent);
					} else {
						((BaseActivity) mContext).showToast("图片已经不存在");
					}
				} else {
					try {
						boolean rel = FileUtil.openFile(mContext, item
								.getLocalPath(), item.getFileType());
						if (!rel) {
							((BaseActivity) mContext).showToast("文件不存在");
						}
					} catch (Exception e) {
						((BaseActivity) mContext).showToast("文件打开失败");
					}

				}
			}
		}
		if (v.getId() == R.id.tryicon) {
			// Retry is refused offline before the tag is read. It then goes ahead only if a file
			// exists at the local path, and otherwise does nothing and shows no message.
			if (!ActivityUtil.isNetworkConnected(mContext)) {
				((BaseActivity) mContext).showToast("网络未连接，不能进行下载操作");
				return;
			}
			Queue item = (Queue) v.getTag();
			if (item == null) {
				return;
			}

			String downloadFile = item.getLocalPath();
			File file = new File(downloadFile);
			// 文件是否存在
			if (file.exists()) {
				try {
					mTransferService.retryQueue(item.getId());
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		}

		if (v.getId() == R.id.pause) {
			Queue item = (Queue) v.getTag();
			if (item == null) {
				return;
			}
			try {
				mTransferService.pauseQueue(item.getId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
		// Calls the same retryQueue as the retry button, but without the network or file-exists
		// checks.
		if (v.getId() == R.id.btcontinue) {
			Queue item = (Queue) v.getTag();
			if (item == null) {
				return;
			}
			try {
				mTransferService.retryQueue(item.getId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inside the adapter this nested class shadows the package-level ViewHolder; it caches the
	 * nine child views looked up once per inflated row.
	 */
	class ViewHolder {
		ImageView ivFileicon;
		TextView tvFilename;
		ProgressBar progress;
		TextView tvPercent;
		ImageView ivDeleteicon;
		ImageView btTry;
		ImageView btcheck;
		ImageView btContinue;
		ImageView btPause;
	}
}
