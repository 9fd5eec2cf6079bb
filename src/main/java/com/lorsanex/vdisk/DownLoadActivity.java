/*
 * Shows the transfer service's download queue in two tabs, entries still in progress and finished
 * ones, and lets the user open, delete or clear them. fillInitData pulls the full list from the
 * service, filters and sorts it into downQueue by the current mode, and refills the adapter; list
 * positions index into downQueue. A content observer on the queue provider and a progress
 * broadcast both drive mHandler, which refreshes the list at most about once every 800 ms. The
 * observer lives from onCreate to onDestroy, the receiver from onResume to onPause.
 */
package com.lorsanex.vdisk;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lorsanex.vdisk.adapter.QueueAdapter;
import com.lorsanex.vdisk.constant.AppAction;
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

/**
 * 下载详细页面
 */
public class DownLoadActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "DownLoadActivity";
    public static int width = 0;
    public static int height = 0;
    private ContentResolver resolver;
    private Uri uri;
    private ContentObserver mObserver;//onDestroy中注销
    private Context mContext;
    private static final int DOWNLOAD_COMPLETE = 0x402;//加载完成
    private static final int UPDATE_PROGRESS = 0x401;//更新进度条
    private ListView mListView;
    QueueAdapter mAdapter;
    List<Queue> mDataList = null;//从服务中获取的列表信息
    /**
     * Rebuilt by each fillInitData call; item clicks and long clicks look entries up by position
     * here, so it must match the adapter's contents.
     */
    List<Queue> downQueue = null;//根据下载中、已下载消息获取相应的队列
    private ITransferService mTransferService;
    private BroadcastReceiver mProgressReceiver;//用于接收显示下载进度条信息的广播
    private IntentFilter mProgressFilter;
    /**
     * Switched by the two radio buttons; it decides both which entries fillInitData keeps and
     * whether item clicks open files.
     */
    private MODE mMode = MODE.DOWNLOADING;//默认的显示模式是下载中的
    public enum MODE {DOWNLOADING, DOWNLOADED};
    private static final int UPDATE_GAP = 800;//0.8s更新一次
    /**
     * Time in milliseconds of the last throttled refresh; starting at 0 lets the first message
     * refresh at once.
     */
    long lastUpdatedTime = 0;//上一次UI更新的时间
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mContext = this;
        setUpViews();   
        
        // The service is fetched once; if the App holds none, fillInitData leaves the list
        // unchanged.
        App app = (App)getApplicationContext();//获取到开启service服务的下载队列        
        mTransferService = app.getTransferService();

        mAdapter = new QueueAdapter( this );
        mListView.setAdapter( mAdapter );
                
        mListView.setOnItemClickListener(this);//对列表的单击响应
        //对长点击信息进行响应
        mListView.setOnItemLongClickListener(this);
        registerForContextMenu(mListView);//显示上下文菜单
        
        resolver = this.getContentResolver();       
        // Observes this provider URI and its descendants. The Handler passed in is created on the
        // main thread, so onChange is delivered there.
        uri = Uri.parse("content://com.lorsanex.vdisk.provider/queue");
        //注册一个观察相关ID的内容的观察者
        mObserver = new QueueObserver(new Handler());
        resolver.registerContentObserver(uri, true, mObserver);
        
        //将左边按钮设为选择状态
        baseView.rbLeft.setChecked(true);
        
        //注册广播用于下载管理界面获取监听更新数据的广播
        if (mProgressReceiver == null) {
        	// Built once here but registered only between onResume and onPause, so progress
        	// broadcasts arriving while paused are not applied.
        	mProgressReceiver = new BroadcastReceiver() {

        		@Override
        		public void onReceive(Context context, Intent intent) {
                    // Missing extras default to 0; the adapter updates the row's transferred
                    // amount before the throttled refresh.
                    int id = intent.getIntExtra("id", 0);
                    Long transfer = intent.getLongExtra("transfer", 0);
                    mAdapter.changeProgress(id, transfer);
                    // 更新主线程UI
                    Message msg = mHandler.obtainMessage();
                    msg.what = UPDATE_PROGRESS;
                    // handleMessage is called directly, so the refresh runs at once on the thread
                    // delivering the broadcast rather than being queued.
                    mHandler.handleMessage(msg);
        		}
        	};
        	mProgressFilter = ActivityUtil.getDownloadProgressIntentFilter();
        }
    }

    /**
     * Any change under the queue URI reloads the whole list through DOWNLOAD_COMPLETE.
     */
    public class QueueObserver extends ContentObserver {
		
		 public QueueObserver(Handler handler) {
		        super(handler);
		    }

		    @Override
		    public void onChange(boolean selfChange) {
		    	 //刷新数据
                Message msg = mHandler.obtainMessage();
                msg.what = DOWNLOAD_COMPLETE;
                mHandler.handleMessage(msg);
		    }
	}
	//限制刷新频率,防止更新界面过快造成界面卡慢
    Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// DOWNLOAD_COMPLETE reloads the data and then falls through into the throttled
			// refresh.
			case DOWNLOAD_COMPLETE:
				fillInitData();
				//无break,跳入update 
			case UPDATE_PROGRESS:
				// Example with UPDATE_GAP 800: after a refresh at 10000 ms, a message at 10500
				// gives 500 and is skipped. One at 10900 gives 900, so it refreshes and stores
				// 10900; skipped changes show at the next message that passes the gap.
				if (System.currentTimeMillis() - lastUpdatedTime > UPDATE_GAP) {
					mAdapter.notifyDataSetChanged();
					lastUpdatedTime = System.currentTimeMillis();
				}
				break;
			default:
				break;
			}
		}
    };   
   
    @Override
    public void onResume() {
        // Registers the progress receiver and reloads the list each time the screen returns, so
        // changes made while paused appear.
        super.onResume();    
        //注册广播监听器
        registerReceiver(mProgressReceiver, mProgressFilter);
        //从服务中得到数据
        fillInitData();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mProgressReceiver);
    }

    /**
     * Holds the instance lock while rebuilding downQueue and the adapter. A RemoteException is
     * ignored and keeps the previous mDataList, and if no list was ever obtained nothing changes.
     */
    public synchronized void fillInitData() {
        try {
            if (mTransferService != null)
            	//service服务中会预加载好
                mDataList = mTransferService.getQueueList();
        }
        catch (RemoteException e) {
        }
        if (mDataList != null) {
        	// 根据条件获取列表数据
        	downQueue = new ArrayList<Queue>();
        	for (int i = 0; i < mDataList.size(); i ++) {
        		Queue q = mDataList.get(i);
        		//flag为1 就是下载的标志,下载中
        		//获取传送状态不为3和4的下载队列
        		if (mMode == MODE.DOWNLOADING) {
	        		// Downloading mode keeps flag 1 entries whose status is neither 3 nor 4,
	        		// ordered by start time with the newest first. For example, flag 1 entries
	        		// with statuses 1, 3 and 4 leave only the status 1 entry.
	        		if (q.getFlag() == 1 && q.getStatus() != 3 && q.getStatus() != 4) {
	        			//如果选中了"下载中",提交下载中的进度条       	
	        			downQueue.add(q);
	        		}
	        		//排序     		        		
	        		Collections.sort(downQueue, new Comparator<Queue>() {
	        			@Override
						public int compare(Queue object1, Queue object2) {
	        				//按照开始时间降序排列
							return object2.getStartTime().compareTo(object1.getStartTime());
						}	
					});
        		} else {
        			//如果选中"已下载",取传送状态为4的下载队列
	        		if (q.getFlag() == 1 && (q.getStatus() == 4)) {
	            		// Finished mode keeps only flag 1 entries with status 4, ordered by end
	            		// time with the latest first.
	            		downQueue.add(q);
	        		}
	        		//按照结束时间降序排列
	        		Collections.sort(downQueue, new Comparator<Queue>() {
	        			@Override
						public int compare(Queue object1, Queue object2) {
	        				//获取结束时间
							return object2.getEndTime().compareTo(object1.getEndTime());
						}	
					});
        		}
        	}  
        	//adapter里面的内容不为空的时候清空,添加进去        	
        	if (mAdapter != null && mAdapter.getCount() > 0) {
        		// The adapter is cleared before addAll so it holds exactly downQueue in the same
        		// order, keeping click positions aligned.
        		mAdapter.clear();
        	}        	
        	// 把数据添加到adapter
        	mAdapter.addAll(downQueue);
        	//刷新列表
        	mAdapter.notifyDataSetChanged();        	
        }
    }

    // 初始化界面视图
    private void setUpViews() {   
    	// setView creates baseView, so every baseView access below must follow it.
    	setView(R.layout.download);
        baseView.ibRight.setVisibility(View.VISIBLE);
        baseView.ibRight.setBackgroundResource(R.drawable.disk_delet_selector);
        baseView.ibBack.setVisibility(View.INVISIBLE);
        baseView.tvTitle.setVisibility(View.GONE);
        baseView.rbGroup.setVisibility( View.VISIBLE );       
     
        // Both radio buttons report to onCheckedChanged, which switches the mode and reloads the
        // list.
        baseView.rbLeft.setOnCheckedChangeListener(this);
        baseView.rbRight.setOnCheckedChangeListener(this);
        
        baseView.rbLeft.setText("下载中");
        baseView.rbRight.setText("已下载");
        mListView = (ListView) findViewById(R.id.downBarList);
        mListView.setDividerHeight( 0 );
    }

    /**
     * 点击已下载列表中的项目时,根据文件类型打开对应的文件
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {  
        // 下载之后的文件数据处理
        if (mMode == MODE.DOWNLOADED) {
	        // Only the finished tab reacts, and position indexes downQueue as last built.
	        Queue queue = downQueue.get(position);
	        
	        //根据文件类型获取不同的Intent
	        String fileType = queue.getFileType();
	        // Text files that still exist open in ViewFileActivity with the local path, file type
	        // and id as extras.
	        if(FileUtil.checkIsTextFile(fileType)){
	        	if(FileUtil.checkIsExist(queue.getLocalPath())){
			        Bundle bundle = new Bundle();
			        bundle.putString("fileName", queue.getLocalPath());
			        //文件类型
			        bundle.putString("type",queue.getFileType());
			        //文件id
			        bundle.putInt("fileid",queue.getId());
			        Intent intent = new Intent(this, ViewFileActivity.class);				
			        intent.putExtras(bundle);
			        startActivity(intent); 
	        	}else{
	    			showToast("文件不存在！");
	        	}
	        }else if(FileUtil.checkIsImageFile(fileType)){	
	        	//如果安卓版本号大于8或者等于8 直接跳转
	        	if(Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.FROYO){
		        	// On API level 8 and above, images open in ImagePagerActivity with the array
		        	// FileUtil.getLocalPath builds from the file's path. Below that level, the
		        	// file is handed to FileUtil.openFile.
		        	if(FileUtil.checkIsExist(queue.getLocalPath())){
		    			String[] urls = FileUtil.getLocalPath(queue.getLocalPath(),mContext);		    
		    			Intent intent = new Intent(this, ImagePagerActivity.class);
		    			intent.putExtra(AppAction.IMAGES, urls);
		    			startActivity(intent);
		        	}else{
		    			showToast("图片已经不存在");
		        	}
	        	}else{
	        		//安卓版本号小于8 用手机自带图片浏览工具打开
	        		try{
		        		if(!FileUtil.openFile(mContext,queue.getLocalPath(),queue.getFileType())){
		        			showToast("文件不存在");
		        		}
	        		}catch(Exception exception){
	        			showToast("文件打开失败");
	        		}
	        	}
	        }else{
	        	try{
	        		// Other types go through FileUtil.openFile; a false result shows the not-found
	        		// toast, and an exception shows the open-failure toast.
	        		if(!FileUtil.openFile(mContext,queue.getLocalPath(),queue.getFileType())){
	        			showToast("文件不存在");
	        		}
	        	}catch(Exception exception){
	        		showToast("文件打开失败");
	        	}
	        }
        }
   }

    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
        // The listener also fires when a button becomes unchecked; only the newly checked one
        // acts, so each switch reloads once.
        if(isChecked) {
            switch(buttonView.getId()) {
            case R.id.btuploading:
                mMode = MODE.DOWNLOADING;
            	//选中左边的"下载中"
                fillInitData();
                break;
            case R.id.btuploaded:
                mMode = MODE.DOWNLOADED;
            	//选中右边的"已下载"
                fillInitData();
                break;
            default:
                break;
            }
        }
    }

	/**
	 * BitmapFactory.decodeFile returns null when the path cannot be decoded.
	 */
	public Bitmap getbitmap(String imageUri)
	{
	      //从本地路径解码图片
		return BitmapFactory.decodeFile(imageUri);
		 
	}
	//处理标题栏事件方法
	@Override
	protected void handleTitleEvent(View v, int leftOrRight){
        // The right button asks DialogFactory for a clear dialog, passing 2 in downloading mode
        // and 3 in finished mode; false means there is nothing to clear. Title clicks (code 2) do
        // nothing here.
        if (leftOrRight == 1) {
        	boolean mFlag;
        	if(mMode == MODE.DOWNLOADING){
        		mFlag = DialogFactory.createClearDialog(mContext,2);
        	}else{
        		mFlag = DialogFactory.createClearDialog(mContext,3);
        	}
        	if(!mFlag){
        		showToast("没有需要清空的文件");
        	}
		}
        if (leftOrRight == 0) {
			//弹出退出提示对话框
			Dialog alertDialog = DialogFactory.createQuitDialog(this);
		    alertDialog.show();
		}
	}

    @Override
    protected void onDestroy() {
        // Unregisters the observer added in onCreate; the progress receiver was already removed in
        // onPause.
        resolver.unregisterContentObserver(mObserver);
        super.onDestroy();
    }
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only entries with status 2, 4 or 5 get the delete dialog. Returning false leaves the
		// long press unconsumed, so the context menu registered in onCreate can still open.
		if((downQueue.get(position).getStatus() == 5)||(downQueue.get(position).getStatus() == 4)||((downQueue.get(position).getStatus() == 2))){
			DialogFactory.createDeleteDialog(mContext,downQueue.get(position).getId());
		}
		return false;
	}
}
