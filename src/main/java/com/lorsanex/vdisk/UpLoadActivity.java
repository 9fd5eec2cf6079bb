/*
 * Upload queue screen with two tabs, one for uploads still in progress and one for finished
 * uploads, both filled from the transfer service's queue list. fillInitData filters and sorts that
 * list for the current MODE and reloads the adapter. It runs on resume, on a tab change and
 * whenever the queue content URI changes. Progress broadcasts update a single row through the
 * adapter, and the handler redraws the list at most once every UPDATE_GAP milliseconds. Finished
 * text files open in ViewFileActivity, and other files open through FileUtil.openFile.
 */
package com.lorsanex.vdisk;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lorsanex.vdisk.adapter.QueueAdapter;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.DialogFactory;
import com.lorsanex.vdisk.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UpLoadActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private static final boolean DEBUG = false;

    /**
     * Selects which queue entries fillInitData keeps: UPLOADING for entries not yet finished,
     * UPLOADED for finished ones.
     */
    public enum MODE {
        UPLOADING, UPLOADED,
    }

    private QueueAdapter mAdapter;

    private ContentResolver resolver;

    private Uri uri;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private QueueObserver queueObserver;

    private static final String TAG = "UpLoadActivity";

    private IntentFilter mProgressFilter;

    private BroadcastReceiver mProgressReceiver;

    private ITransferService mTransferService;

    private Context mContext;

    private ListView mListView;

    private List<Queue> mDataList;

    /**
     * Message codes for mHandler: DOWNLOAD_COMPLETE reloads the data, and UPDATE_PROGRESS only
     * redraws.
     */
    private static final int DOWNLOAD_COMPLETE = 0x402;

    private static final int UPDATE_PROGRESS = 0x401;

    /**
     * The filtered, sorted subset shown in the list; positions in the click handlers index into
     * it, so it must match the adapter's contents.
     */
    private List<Queue> useQueue;

    private MODE mMode = MODE.UPLOADING;

    /**
     * Time of the last throttled redraw, in milliseconds; it starts at 0, so the first progress
     * update always redraws.
     */
    long lastUpdatedTime = 0;

    private static final int UPDATE_GAP = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setIsTop(false);
        setUpViews();
        App app = (App) getApplicationContext();
        mTransferService = app.getTransferService();
        mAdapter = new QueueAdapter(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);
        resolver = getContentResolver();
        uri = Uri.parse("content://com.lorsanex.vdisk.provider/queue");
        queueObserver = new QueueObserver(new Handler());
        // Observing with descendants set to true means a change to any URI below the queue path
        // also triggers a reload.
        resolver.registerContentObserver(uri, true,
                queueObserver);
        // Checking the left button fires onCheckedChanged, which does the first load in UPLOADING
        // mode; the listeners were already attached in setUpViews.
        baseView.rbLeft.setChecked(true);
        
        
        // The receiver is built once; onResume registers it and onPause unregisters it, so
        // progress is tracked only while the screen is in front.
        if (mProgressReceiver == null) {
            mProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    int id = intent.getIntExtra("id", 0);
                    Long transfer = intent.getLongExtra("transfer", 0);
                    mAdapter.changeProgress(id, transfer);
                    Message message = mHandler.obtainMessage();
                    message.what = UPDATE_PROGRESS;
                    // handleMessage is called directly, so the throttled redraw runs immediately
                    // on the receiver's thread instead of being queued.
                    mHandler.handleMessage(message);
                }
            };

            mProgressFilter = ActivityUtil.getUploadProgressIntentFilter();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mProgressReceiver, mProgressFilter);
        fillInitData();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mProgressReceiver);
    };

    /**
     * If the service is null or the remote call fails, mDataList keeps its previous value; while
     * it is still null the adapter is left untouched.
     */
    public synchronized void fillInitData() {
        try {
            if (mTransferService != null) {
                mDataList = mTransferService.getQueueList();
               
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        if (mDataList != null) {
            useQueue = new ArrayList<Queue>();
            for (int i = 0; i < mDataList.size(); i++) {
                Queue q = mDataList.get(i);

                if (mMode == MODE.UPLOADING) {

                    // Only entries with flag 0 are listed; status 4 counts as finished, and status
                    // 3 appears in neither tab.
                    if (q.getFlag() == 0 && q.getStatus() != 3
                            && q.getStatus() != 4) {
                        useQueue.add(q);
                    }
                    // Newest first: the comparator compares object2 to object1, so for start times
                    // 20 and 10 the 20 entry is listed first; the finished tab does the same with
                    // end times.
                    Collections.sort(useQueue, new Comparator<Queue>() {

                        @Override
                        public int compare(Queue object1, Queue object2) {
                            return object2.getStartTime().compareTo(
                                    object1.getStartTime());
                        }

                    });

                } else {
                    if (q.getFlag() == 0 && q.getStatus() == 4) {
                        useQueue.add(q);
                    }
                    Collections.sort(useQueue, new Comparator<Queue>() {

                        @Override
                        public int compare(Queue object1, Queue object2) {
                            return object2.getEndTime().compareTo(
                                    object1.getEndTime());
                        }

                    });
                }

            }
            if (mAdapter != null && mAdapter.getCount() > 0) {
                mAdapter.clear();
            }
            mAdapter.addAll(useQueue);
            mAdapter.notifyDataSetChanged();
        }

    }

    private void setUpViews() {
        setView(R.layout.upload);
        baseView.ibRight.setVisibility(View.VISIBLE);
        baseView.ibRight
                .setBackgroundResource(R.drawable.disk_delet_selector);
        baseView.ibBack.setVisibility(View.INVISIBLE);
        baseView.tvTitle.setVisibility(View.GONE);
        baseView.rbGroup.setVisibility(View.VISIBLE);
        baseView.rbLeft.setText("上传中");
        baseView.rbRight.setText("已上传");
        baseView.rbLeft.setOnCheckedChangeListener(this);
        baseView.rbRight.setOnCheckedChangeListener(this);
        mListView = (ListView) findViewById(R.id.progressbarList);
        mListView.setDividerHeight(0);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position indexes useQueue, so this relies on the adapter holding exactly that list in
        // the same order.
        Queue queue = useQueue.get(position);
        if (mMode == MODE.UPLOADED) {

            if (FileUtil.checkIsTextFile(queue.getFileType())) {
                if (FileUtil.checkIsExist(queue.getLocalPath())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fileName", queue.getLocalPath());
                    // This id is passed with from set to 1, and for that case ViewFileActivity
                    // drops the id's last three decimal digits.
                    bundle.putInt("fileid", queue.getId());
                    bundle.putInt("from", 1);
                    Intent intent = new Intent(this, ViewFileActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    showToast("文件不存在！");
                }
            } else {
                try {
                    if (!FileUtil.openFile(mContext, queue.getLocalPath(),
                            queue.getFileType())) {
                        showToast("文件不存在");
                    }
                } catch (Exception ex) {
                    showToast("文件打开失败");
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A switch fires the listener on both radio buttons; the one being unchecked is ignored,
        // so the list loads once.
        if (!isChecked) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.btuploading:
                mMode = MODE.UPLOADING;
                fillInitData();
                break;
            case R.id.btuploaded:
                mMode = MODE.UPLOADED;
                fillInitData();
                break;
            default:
                break;

        }

    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case DOWNLOAD_COMPLETE:
                    // There is no break here: after the reload the code falls into UPDATE_PROGRESS
                    // and also runs the throttled redraw.
                    fillInitData();
                    
                case UPDATE_PROGRESS:
                    // Example with UPDATE_GAP 800 and a redraw at 0 ms: updates at 1000, 1500 and
                    // 1900 ms redraw at 1000, skip 1500 (a 500 ms gap) and redraw at 1900.
                    if (System.currentTimeMillis() - lastUpdatedTime > UPDATE_GAP) {
                        mAdapter.notifyDataSetChanged();
                        lastUpdatedTime = System.currentTimeMillis();
                    }

                    break;
            }
        }
    };

    @Override
    protected void handleTitleEvent(View v, int leftOrRight) {
        // 1 is the right title button: the clear dialog gets 0 on the uploading tab and 1 on the
        // uploaded tab, and a false return means there is nothing to clear; 0 asks to quit.
        if (leftOrRight == 1) {
            if (mMode == MODE.UPLOADING) {
                if (!DialogFactory.createClearDialog(mContext, 0)) {
                    showToast("没有需要清空的文件");
                }
            } else {
                if (!DialogFactory.createClearDialog(mContext, 1)) {
                    showToast("没有需要清空的文件");
                }
            }
        }

        if (leftOrRight == 0) {
            DialogFactory.createQuitDialog(this).show();

        }

    }

   

    @Override
    protected void onDestroy() {
        resolver.unregisterContentObserver(queueObserver);
        super.onDestroy();
    }

    public class QueueObserver extends ContentObserver {
        public QueueObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            
            Message message = mHandler.obtainMessage();
            message.what = DOWNLOAD_COMPLETE;
            // Runs the reload synchronously; the Handler passed to the constructor only decides
            // the thread that onChange is called on.
            mHandler.handleMessage(message);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        int status = useQueue.get(position).getStatus();
        // Only entries with status 5 offer a delete dialog; returning false leaves the event
        // unconsumed.
        if (status == 5) {
            DialogFactory.createDeleteDialog(mContext,
                    useQueue.get(position).getId());

        }
        return false;
    }

}
