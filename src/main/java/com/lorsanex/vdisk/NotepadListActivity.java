/*
 * Displays the notes of one category, whose id and name arrive in the launching intent, and keeps
 * that list in step with the local store and the server. On creation it fills the list from local
 * data through InfoHelper if any exist; otherwise it starts a background NotepadListTask that
 * fetches notes through QuareManager, saves them locally, then reloads. Pull-to-refresh, note
 * deletion and return from NotepadViewActivity all end in fillInitData, which rebuilds the adapter
 * from the local store. mFirst gates the progress dialog and the one-time empty-view setup to the
 * first completed load.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorsanex.vdisk.action.TabChanger;
import com.lorsanex.vdisk.adapter.NotepadListAdapter;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.view.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 记事列表
 * 
 */
public class NotepadListActivity extends BaseActivity implements TabChanger,
		View.OnClickListener {
	private final static String TAG = "NotepadListActivity";
	private final static boolean DEBUG = false;
	private PullToRefreshListView mListView = null;
	private NotepadListAdapter mAdapter = null;
	private Context mContext = null;
	private Button mBtnAddNotepad;// 添加记事
	private RelativeLayout mTempView;// 列表为空的提示view
	private ProgressDialog mProgressDialog;
	private NotepadListTask mNotepadListTask;
	private String sortID;// 分类id
	private String sortName;// 分类名称
	/**
	 * Holds the notes currently shown, in adapter order, so click positions can be mapped back to
	 * entries.
	 */
	private ArrayList<NotepadInfo> mDataList;
	/**
	 * Set by a long-press and read later by the dialog listener when delete is chosen.
	 */
	private NotepadInfo mSelectInfo;
	/**
	 * Cached builder, so the item dialog is configured once and each later dialog is created from
	 * the same builder.
	 */
	private AlertDialog.Builder mDialog;
    /**
     * True until the first list task completes without a redirect; while true the progress dialog
     * is shown and the empty view is still to be attached.
     */
    private boolean mFirst;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		getInitData();// 获取初始化信息
		setIsTop(false);
		setUpViews();// 设置View
		setUpListeners();
		mAdapter = new NotepadListAdapter(mContext);
		mListView.setAdapter(mAdapter);
		// Must be set before refreshData below, because NotepadListTask.onPreExecute reads it to
		// decide whether to show the progress dialog.
		mFirst = true;
		// 在数据没从数据库中清空的前提下，有数据直接添加显示。
		ArrayList<NotepadInfo> fileArrayList = InfoHelper
				.getTypeNotepadlistInfo(mContext, sortID);
		// A non-null local list, even an empty one, skips the network load; only null from the
		// store triggers a server fetch.
		if (fileArrayList != null) {
			fillInitData(sortID);
		}else{
			refreshData();
		}
	}

	/**
	 * 获取上界面传来的数据
	 */
	public void getInitData() {
		Intent intent = getIntent();
		sortID = intent.getStringExtra("sortID");// 得到分类id
		sortName = intent.getStringExtra("sortName");// 得到分类名称
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 设置View
	 */
	private void setUpViews() {
		// 添加自己的内容区
		setView(R.layout.notepad_list);
		// 设置标题栏
		setTitleBar(sortName);
		baseView.ibRight.setBackgroundResource(R.drawable.button_create);
		baseView.ibRight.setVisibility(View.VISIBLE);
		baseView.ibBack.setVisibility(View.VISIBLE);

		mListView = (PullToRefreshListView) findViewById(R.id.notepad_list);
		mListView.setDividerHeight(0);
		// Inflated here but attached only after the first successful load, so the empty hint does
		// not flash before data arrives.
		mTempView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.notepad_list_no, null);
		mTempView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * 设置 ListView 的点击、下拉刷新和长按事件
	 */
	private void setUpListeners() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Position 0 is never treated as a note and the rest are shifted by one, so
				// position 3 opens mDataList index 2.
				if(position!=0){
					NotepadInfo info=mDataList.get(position-1);
					Intent intent = new Intent();
					intent.putExtra("flag", 1);
					intent.putExtra("id", info.getId());
					intent.putExtra("title", info.getTitle());
					intent.putExtra("content", info.getContent());
					intent.putExtra("createTime", info.getCreateTime());
					intent.putExtra("sortID", info.getSortID());
					intent.putExtra("sortName", sortName);
					intent.setClass(NotepadListActivity.this,NotepadViewActivity.class);
					startActivityForResult(intent,1);
				}
			}
		});
		// 为ListView设置下拉刷新触发事件
		mListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 刷新数据
						refreshData();
					}
				});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The upper bound keeps the shifted index inside mDataList; with 4 notes,
				// positions 1 to 4 are accepted.
				if (position != 0 && position <= mDataList.size()) {
					mSelectInfo = mDataList.get(position - 1);
					showDialog(1);
				}
				return true;
			}
		});
	}

	/**
	 * 监听器.
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// The add button lives in the empty-list view and is wired to this activity in
		// NotepadListTask; any other id goes to the base class handler.
		if (v.getId() == R.id.addNotepad_btn) {
			openNotepadView();
		} else {
			super.onClick(v);
		}
	}

	private void openNotepadView() {
		// 添加，通过intent传入分类标识。
		Intent intent = new Intent();
		intent.setClass(this,NotepadViewActivity.class);
		intent.putExtra("flag", 0);
		intent.putExtra("sortID", sortID);
		intent.putExtra("sortName", sortName);
		intent.putExtra("fromTpye", false);
		startActivityForResult(intent,1);
	}

	/**
	 * 弹出选择Diolog.
	 * 
	 * @param id
	 *            the id of the diolog to open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (1 == id) {
			CharSequence[] array = new CharSequence[] {
					"删除", getString(R.string.cancel), };
			// Built only on first request; later requests for id 1 reuse the same items and
			// listener.
			if (mDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				DialogInterface.OnClickListener listener = new DialogListener();
				builder.setItems(array, listener);
				mDialog = builder;
			}
		}
		return mDialog.create();
	}

	// 从服务器端获取数据刷新页面
	private void refreshData() {
		// Clearing first means the list is empty while the fetch runs; the task's fillInitData
		// repopulates it.
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mAdapter.clear();
		}
		// A still-running task is cancelled so two fetches do not both write into the store and
		// adapter.
		if (mNotepadListTask != null
				&& mNotepadListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mNotepadListTask.cancel(true);
		}
		mNotepadListTask = new NotepadListTask();
		mNotepadListTask.execute();
	}

	// 组装页面数据
	public synchronized void fillInitData(String sortId) {
		// Always rereads from the local store rather than using a passed-in list, so callers only
		// need to update the store first.
		ArrayList<NotepadInfo> fileArrayList = InfoHelper
				.getTypeNotepadlistInfo(mContext, sortId);
		if (mDataList != null && mDataList.size() > 0) {
			mDataList.clear();
		}
		mDataList = fileArrayList;
		Group<NotepadInfo> notepadlist = new Group<NotepadInfo>();
		if (mDataList != null) {
			for (NotepadInfo f : mDataList) {
				notepadlist.add(f);
			}
		}
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mAdapter.clear();
		}
		// The adapter is emptied just before and refilled from a fresh Group copy, keeping its
		// order identical to mDataList.
		mAdapter.addAll(notepadlist);
		mAdapter.notifyDataSetChanged();
	}

	class DialogListener implements DialogInterface.OnClickListener {
		/*
		 * @param which 被点击的列表项位置：0 删除，1 取消
		 */
		@Override
		public void onClick(DialogInterface dialog,int which) {
			// Which is the tapped item index: 0 starts a delete of mSelectInfo in the background,
			// 1 closes the dialog.
			switch (which) {
				case 0:{
					NotepadDeleteTask notepadDeleteTask = new NotepadDeleteTask();
					notepadDeleteTask.execute(mSelectInfo.getId());
					break;
				}
				case 1:{
					dialog.cancel();
				}
				default:break;
			}
		}
	}

	/**
	 * Deletes one note on the server by id, then removes it from the local store and redraws the
	 * list. The background step records a redirect or other exception instead of throwing;
	 * onPostExecute picks its branch from those recorded exceptions.
	 */
	private class NotepadDeleteTask extends AsyncTask<String, Integer, ReturnMessage> {
		private Exception mTaskException;
		private RedirectsException redirectsException;
		private String deleteId;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.notepad_delete_logining));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the progress dialog by cancel also cancels this task.
					cancel(true);
				}
			});
			mProgressDialog.show();
		}
		
		@Override
		protected ReturnMessage doInBackground(String... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			ReturnMessage rm=null;
			try {
				deleteId=params[0];
				// The current category id is sent along with the note id.
				rm = qm.notepadDelete(deleteId,sortID);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return rm;
		}
	
		@Override
		protected void onPostExecute(ReturnMessage rm) {
			if (mContext != null) {
				mProgressDialog.dismiss();
				// 判断是否需要重新登录
				if (redirectsException != null) {
					showLongToast(getString(R.string.notepad_add_logining));
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				} else if (mTaskException != null) {
					showToast("记事删除失败");
				} else {
					// The local copy is removed only on this branch, after the server call
					// returned without an exception, and the list is then rebuilt from the store.
					InfoHelper.deleteNotepadInfo(mContext,deleteId);
					fillInitData(sortID);
					showToast(getString(R.string.notepad_delete_sucess));
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	private class NotepadListTask extends
			AsyncTask<String, Integer, Group<NotepadInfo>> {
		private Exception mTaskException;
		private RedirectsException redirectsException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Later refreshes rely on the pull-to-refresh indicator instead of the modal dialog.
			if (mFirst) {
				mProgressDialog.setMessage(getString(R.string.notepad_list_logining));
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
				mProgressDialog.show();
			}
		}

		@Override
		protected Group<NotepadInfo> doInBackground(String... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager quareManager = app.getQuareManager();
			Group<NotepadInfo> notepadlist = null;
			try {
				notepadlist = quareManager.getTypeNotepadlist("0");
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return notepadlist;
		}

		@Override
		protected void onPostExecute(Group<NotepadInfo> notepadlist) {
			if (mContext != null) {
				// A cancelled task still stops the refresh indicator but leaves the store and
				// adapter untouched.
				if (isCancelled()) {
					if (mFirst) {
						mProgressDialog.dismiss();
					}
					mListView.onRefreshComplete();
				} else {
					if (mFirst) {
						mProgressDialog.dismiss();
					}
					// 判断是否需要重新登录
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
						if (notepadlist != null) {
							// A null result, whether from a failure or no data, leaves the stored
							// notes as they were, so the list below still shows the previous local
							// data.
							InfoHelper.saveAllNotepadInfo(mContext, notepadlist);
						}
						 fillInitData(sortID);
						// The empty view is added only once because a view already placed in a
						// parent cannot be added again; mFirst becomes false right after.
						if(mFirst){
							ViewGroup parent = (ViewGroup) mListView
									.getParent();
							parent.addView(mTempView);
							mListView.setEmptyView(mTempView);
							mBtnAddNotepad = (Button) findViewById(R.id.addNotepad_btn);
							if (mBtnAddNotepad != null) {
								// mContext is this activity, so the cast reuses onClick above for
								// the add button.
								mBtnAddNotepad.setOnClickListener((View.OnClickListener) mContext);
							}
						}
						mListView.onRefreshComplete();
						mFirst=false;
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Keeps the pull-to-refresh header from staying in its loading state when refreshData
			// cancels a running task.
			mListView.onRefreshComplete();
			super.onCancelled();
		}
	}

	@Override
	public void changeTab(int currentTab) {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return reloads; if the viewer reports a different category, for example
		// 5 while 2 is shown, the title and sortID switch to 5 before reloading.
		if(resultCode == Activity.RESULT_OK) {
			String tempID=data.getStringExtra("sortID");// 得到分类id
			if(tempID!=null&&!tempID.equals(sortID)){
				sortName = data.getStringExtra("sortName");// 得到分类名称
				sortID = tempID;
				setTitleBar(sortName);
			}
			fillInitData(sortID);
		}
	}
	
	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {
		// 0 is the left title button, which closes the screen; 1 is the right one, which opens a
		// blank note in the current category.
		if (leftOrRight == 0) {
			finish();
		} else if (leftOrRight == 1){
			openNotepadView();
		}
	}
}
