/*
 * Shows the user's note categories in a pull-to-refresh list and keeps that list in step with the
 * server through a local cache. The list is always rebuilt from the cache read by InfoHelper.
 * NotepadTypeListTask fetches categories from QuareManager and writes them to that cache before
 * the rebuild, and onCreate fetches only when the cache returns null. Tapping a row opens
 * NotepadListActivity. A long press confirms a delete, and a successful delete refreshes from the
 * server. Three of the tasks share one progress dialog, and any RedirectsException sends the user
 * to LoginActivity and closes this screen.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.lorsanex.vdisk.adapter.NotepadTypeAdapter;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.model.NotepadType;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class NotepadTypeActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "NotepadTypeActivity";
	private static final boolean DEBUG = false;

	private Context mContext;

	private PullToRefreshListView mListView;

	private ProgressDialog mProgressDialog;
	private RelativeLayout mTempView;

	/**
	 * Created in onCreate before any data is loaded, so the fill and refresh helpers can rely on
	 * it.
	 */
	private NotepadTypeAdapter mAdapter = null;
	/**
	 * Row data in list order. The pull-to-refresh header takes position 0, so list position p maps
	 * to index p - 1.
	 */
	private ArrayList<NotepadType> mDataList;
	// 云日志列表读取任务
	private NotepadTypeListTask mNotepadTypeListTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// setUpViews must run before the adapter is attached, because it looks up mListView.
		setIsTop(false);

		setUpViews();
		setUpListeners();

		mAdapter = new NotepadTypeAdapter(mContext);
		mListView.setAdapter(mAdapter);

		List<NotepadType> list = InfoHelper.getAllNotepadTypeInfo(mContext);
		if (list == null) {
			refreshData();
		} else {
			fillInitData();
		}
		// Runs on every create, next to the category load. It fetches the notes of sort "0" only
		// to cache them and shows nothing.
		NotepadListTask mNotepadListTask = new NotepadListTask();
		mNotepadListTask.execute();

	}

	/**
	 * 设置视图的辅助方法。
	 */
	private void setUpViews() {
		setView(R.layout.notepad_list);
		setTitleBar(getString(R.string.notepad));
		baseView.ibRight.setBackgroundResource(R.drawable.button_create);
		baseView.ibRight.setVisibility(View.VISIBLE);
		baseView.ibBack.setVisibility(View.VISIBLE);

		mListView = (PullToRefreshListView) findViewById(R.id.notepad_list);
		// The empty-state row is built here and kept in mTempView.
		mListView.setDividerHeight(0);
		mTempView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.notepad_list_no, null);
		mTempView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	}

	/**
	 * 长按删除分类　
	 * 
	 */
	private void setUpListeners() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Position 0 is the refresh header and opens nothing. For example, position 3
				// opens mDataList.get(2).
				if (position != 0) {
					NotepadType info = mDataList.get(position - 1);
					String sortID = info.getSortID();
					intent.putExtra("sortID", sortID);
					intent.putExtra("sortName", info.getSortName());
					intent.setClass(NotepadTypeActivity.this,
							NotepadListActivity.class);
					// Request code 1. On return, onActivityResult re-reads the cache.
					startActivityForResult(intent, 1);
				}
			}
		});
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// 位置 0 是下拉刷新的头部
						if (position == 0) {
							return false;
						}
						NotepadType info = mDataList.get(position - 1);
						// Captured as final so the dialog's button listener can pass it to the
						// delete task after the user confirms.
						final String sortID = info.getSortID();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle("提示");
						builder.setMessage("您确定要删除这个分类吗");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										NotepadTypeDeleteTask task = new NotepadTypeDeleteTask();
										// Cancel only closes the dialog. The delete runs only from
										// the confirm button.
										task.execute(new String[] { sortID });

									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						AlertDialog ad = builder.create();
						ad.show();
						// Consumed, so the press does not also open the category.
						return true;
					}
				});

		mListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshData();
					}
				});

	}

	/**
	 * 历史记录数据正常更新的辅助方法。
	 */
	public synchronized void fillInitData() {
		// Reads the cached categories fresh on each call. A null result leaves the adapter empty.
		ArrayList<NotepadType> fileArrayList = InfoHelper
				.getAllNotepadTypeInfo(mContext);

		if (mDataList != null && mDataList.size() > 0) {
			// Empties the list object held so far before the field points at the newly read list.
			mDataList.clear();
		}
		mDataList = fileArrayList;

		// Copies the rows into a Group because that is what the adapter's addAll takes.
		Group<NotepadType> fileList = new Group<NotepadType>();
		if (mDataList != null) {
			for (NotepadType info : mDataList) {
				fileList.add(info);
			}
		}

		if (mAdapter != null && mAdapter.getCount() > 0) {
			mAdapter.clear();
		}

		mAdapter.addAll(fileList);

		mAdapter.notifyDataSetChanged();
		// Replaces the title set in setUpViews with a literal.
		setTitleBar("云记事");

	}

	/**
	 * 启动后台任务刷新数据的辅助方法（只刷新云笔记分类）
	 */
	private void refreshData() {
		// The list empties at once, and rows return only when the task calls fillInitData.
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mAdapter.clear();
		}
		// 新建任务，读取服务器上的云日志数据
		if (mNotepadTypeListTask != null
				&& mNotepadTypeListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mNotepadTypeListTask.cancel(true);
		}
		mNotepadTypeListTask = new NotepadTypeListTask();
		mNotepadTypeListTask.execute();

	}

	/*
	 * 创建新的云日志 (non-Javadoc)
	 * 
	 * @see
	 * com.lorsanex.vdisk.BaseActivity#handleTitleEvent(android.view.View,
	 * int)
	 */
	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {
		// 0 is the left (back) button and 1 is the right (create) button. Any other value is
		// ignored.
		if (leftOrRight == 0) {
			finish();
		} else if (leftOrRight == 1) {

			Intent intent = new Intent();
			// A new note starts in sort "0" with flag 0. The extra key "fromTpye" is spelled as
			// the receiving activity reads it.
			String name = "未分类";
			intent.putExtra("flag", 0);
			intent.putExtra("sortID", "0");
			intent.putExtra("sortName", name);
			intent.putExtra("fromTpye", true);
			intent.setClass(NotepadTypeActivity.this, NotepadViewActivity.class);
			startActivityForResult(intent, 1);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Canceled and OK results both re-read the cache, so edits made in the child screen show
		// up either way. Other result codes leave the list as it is.
		if (resultCode == RESULT_CANCELED) {
			fillInitData();
		} else if (resultCode == RESULT_OK) {
			fillInitData();
		}

	}

	/**
	 * 重命名分类. 重写分类名称，进行分类的重命名方法
	 * 
	 * @param info 分类名
	 */
	public void renameNotepadType(NotepadType info) {

		String name = info.getSortName();

		// Strips characters one at a time. These first six calls use replaceAll, which takes a
		// regex, but each pattern is a single character that matches only itself.
		name = name.replaceAll("&", "").replaceAll("#", "")
				.replaceAll("%", "");

		name = name.replaceAll("!", "").replaceAll("@", "")
				.replace("$", "");

		name = name.replace("^", "").replace("<", "")
				.replace(">", "");

		name = name.replace("|", "").replace("/", "")
				.replace("\\", "");

		// For example, "<Work/Notes>?" becomes "WorkNotes". A name made only of stripped
		// characters becomes empty before the length check.
		name = name.replace("*", "").replace("?", "");

		if (!StringUtil.checkLength(name, 1, 40)) {
			showToast(R.string.createFolder_check);
			return;
		}
		// The cleaned name is written back to the same object before the task runs, and RenameTask
		// later caches that object.
		info.setSortName(name);

		RenameTask modifyTask = new RenameTask();
		modifyTask.execute(info);

	}

	/**
	 * 云日志分类读取的异步后台任务
	 * 
	 * 
	 */
	private class NotepadTypeListTask extends
			AsyncTask<String, Integer, Group<NotepadType>> {

		/**
		 * Set on the background thread and read in onPostExecute, which tells a login redirect
		 * apart from other failures.
		 */
		private RedirectsException redirectsException;
		private Exception mTaskException;// 创建线程异常变量

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog
					.setMessage(getString(R.string.notepad_list_logining));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Backing out of the dialog cancels the fetch.
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected Group<NotepadType> doInBackground(String... params) {

			App app = (App) mContext.getApplicationContext();

			QuareManager qm = app.getQuareManager();

			try {
				return qm.getNotepadTypelist();
			} catch (RedirectsException e) {
				// Returning null here makes onPostExecute look at the stored exception fields
				// rather than a result.
				redirectsException = e;
				return null;
			} catch (Exception e) {
				mTaskException = e; // 捕获后台任务线程抛出的异常
				return null;
			}
		}

		@Override
		protected void onPostExecute(Group<NotepadType> notepadlist) {
			if (mContext != null) {
				if (isCancelled()) {
					mProgressDialog.dismiss();
					mListView.onRefreshComplete();
				} else {
					mProgressDialog.dismiss();

					// A redirect discards the result and replaces this screen with LoginActivity.
					if (redirectsException != null) {
						showLongToast(getString(R.string.network_error));
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						if (mTaskException != null) {
							showToast("取得记事列表失败");
						}
						// The fetch result is handed to saveAllNotepadTypeInfo whatever it is,
						// including null after a failure. Any exception from the save is ignored,
						// and the list is then rebuilt from what the cache holds.
						try {
							InfoHelper.saveAllNotepadTypeInfo(mContext,
									notepadlist);
						} catch (Exception e) {
						}
						fillInitData();
						mListView.onRefreshComplete();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			mListView.onRefreshComplete();
			super.onCancelled();
		}
	}

	/**
	 * 删除分类的异步后台任务
	 * 
	 * 
	 */
	private class NotepadTypeDeleteTask extends
			AsyncTask<String, Integer, ReturnMessage> {

		private RedirectsException redirectsException;
		private Exception mTaskException;
		/**
		 * Set from the first parameter. execute is always given an array with one sort ID.
		 */
		private String deleteId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog
					.setMessage(getString(R.string.file_delete_logining));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});

			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(String... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();

			try {
				deleteId = params[0];
				return qm.notepadTypeDelete(deleteId);
			} catch (RedirectsException e) {
				redirectsException = e;
				return null;
			} catch (Exception e) {
				mTaskException = e; // 捕获后台任务线程抛出的异常
				return null;
			}
		}

		@Override
		protected void onPostExecute(ReturnMessage message) {
			if (mContext != null) {
				mProgressDialog.dismiss();
				if (redirectsException != null) {
					showLongToast(getString(R.string.notepad_add_logining));
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				} else if (mTaskException != null) {
					showToast("分类删除失败");
				} else {
					// Success refetches the whole category list from the server instead of
					// removing the row locally.
					refreshData();
					showToast(message.getMessage());
				}
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 重命名分类的异步后台任务
	 * 
	 * 
	 */
	private class RenameTask extends
			AsyncTask<NotepadType, Integer, ReturnMessage> {

		private RedirectsException redirectsException;
		private Exception mTaskException;
		private NotepadType mInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog
					.setMessage(getString(R.string.file_rename_logining));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(NotepadType... params) {
			// Kept in a field so onPostExecute can write the renamed entry to the cache.
			mInfo = params[0];
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();

			try {
				return qm.renameNotepadType(mInfo.getSortID(),
						mInfo.getSortName());
			} catch (RedirectsException e) {
				redirectsException = e;
				return null;
			} catch (Exception e) {
				mTaskException = e; // 捕获后台任务线程抛出的异常
				return null;
			}
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));

				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();

			} else if (mTaskException != null) {
				showToast("重命名失败");
				mProgressDialog.dismiss();
			} else {

				// Code "1" updates only the cached entry and redraws from the cache, with no
				// server refetch. Code "10" sends the user to LoginActivity after the server's
				// message is shown.
				if (msg.getCode().equals("1")) {
					InfoHelper.updateNotepadTypeInfo(mContext, mInfo);
					fillInitData();

				}
				showToast(msg.getMessage());
				if (msg != null && msg.getCode().equals("10")) {
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 读取未分类记事列表的异步后台任务
	 * 
	 * 
	 */
	private class NotepadListTask extends
			AsyncTask<String, Integer, Group<NotepadInfo>> {

		private RedirectsException redirectsException;
		private Exception mTaskException;

		@Override
		protected void onPreExecute() {
			// Shows no dialog, so this fetch runs quietly next to the category load in onCreate.
			super.onPreExecute();

		}

		@Override
		protected Group<NotepadInfo> doInBackground(String... params) {

			App app = (App) mContext.getApplicationContext();

			QuareManager quareManager = app.getQuareManager();

			try {
				// Sort ID "0" is the same ID handleTitleEvent gives new notes.
				return quareManager.getTypeNotepadlist("0");

			} catch (RedirectsException e) {
				redirectsException = e;
				return null;
			} catch (Exception e) {
				mTaskException = e; // 捕获后台任务线程抛出的异常
				return null;
			}
		}

		@Override
		protected void onPostExecute(Group<NotepadInfo> notepadlist) {
			if (mContext != null) {

				if (redirectsException != null) {
					showLongToast(getString(R.string.network_error));
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
					return;
				}
				// Only a non-null result overwrites the cached notes, so a failed fetch keeps the
				// earlier cache.
				if (notepadlist != null) {

					InfoHelper.saveAllNotepadInfo(mContext, notepadlist);

				}

			}

		}

		@Override
		protected void onCancelled() {

			// This task never starts the refresh indicator, but it still stops it when cancelled.
			mListView.onRefreshComplete();
			super.onCancelled();
		}
	}
}
