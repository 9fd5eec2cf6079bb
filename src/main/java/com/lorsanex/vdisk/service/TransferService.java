/*
 * Runs file uploads and downloads for the user in the background and tracks them in a queue held
 * both in memory (queueList) and as rows of a content-provider table. Clients call the
 * ITransferService stub: upload and download add an entry, write its row with addContentValues and
 * pass it to startUpLoadIfIdle or startDownLoadIfIdle, which start a worker thread only when no
 * entry of the same flag (0 upload, 1 download) is running. Workers (downLoad, upLoad and
 * uploadMethod) report each status change through setStatus, which updates the row, sends
 * broadcasts and can start the next waiting entry. The finally block of each transfer also starts
 * the next waiting entry of its kind. onBind must run before anything else, because it is the only
 * place that sets the resolver every other method uses.
 */
package com.lorsanex.vdisk.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorsanex.vdisk.exception.BaseException;
import com.lorsanex.vdisk.exception.CredentialsException;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.model.FileMessage;
import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.parser.FileMessageParser;
import com.lorsanex.vdisk.parser.RegMessageParser;
import com.lorsanex.vdisk.util.AbstractHttpApi;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.MD5;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TransferService extends Service{
	
	private static final boolean DEBUG = false;
	/**
	 * Holds the request of the download started last; each download overwrites it, and
	 * cancelDownload aborts whatever it holds.
	 */
	private HttpGet mHttpGet;
	/**
	 * Holds the upload request built last, which cancelUpload aborts; it is overwritten by every
	 * upload, including the MD5 check path.
	 */
	private HttpPost mHttpPost;
	
	/**
	 * Read from preferences in getQueueFromDb and written into each new row and each broadcast; it
	 * stays null until that method has run.
	 */
	private String mUsername;
	
	private static final String TAG = "TransferService";
	
	/**
	 * Downloads are copied in chunks of this many bytes, 10 KB per read.
	 */
	private static final int BUFFER_SIZE = 10240;
	
	long totalSize = 0;
	
	int oldprogress = 0;
	
	/**
	 * The in-memory queue that mirrors the table. A CopyOnWriteArrayList lets binder calls and
	 * worker threads iterate it while entries are added or removed. It is null until
	 * getQueueListFromDb, upload or download runs.
	 */
	private List<Queue> queueList;
	
	/**
	 * Assigned only in onBind; every provider call in this class goes through it.
	 */
	private ContentResolver resolver;
	
	private int count = 0;
	
	
	/**
	 * The checksum upLoad computes for the file being sent; uploadMethod reads this shared field
	 * and passes it on with the request.
	 */
	private String md5;
	
	
	private Timer timer;
	
	/**
	 * Timer job that calls userDiskInfo(null) and ignores any error it throws.
	 */
	TimerTask task = new TimerTask(){

		@Override
		public void run() {
			App app = (App)getApplicationContext();
			QuareManager quareManager = app.getQuareManager();
			try {
				quareManager.userDiskInfo(null);
			} catch (Exception e) {
				
			}
		}
		
	};

	protected static final Logger LOG = Logger.getLogger(AbstractHttpApi.class.getCanonicalName());
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind gets the resolver first, because the cleanup delete below and every later
		// binder call need it.
		resolver = getContentResolver();
		String qUrl = "content://com.lorsanex.vdisk.provider/queue/#";
		Uri deleteUri = Uri.parse(qUrl);
		try{
			// Clears rows left in status 3 (cancelled) before handing out the binder; a failure of
			// this delete is ignored.
			resolver.delete(deleteUri, "STATUS = ? ", new String[]{String.valueOf(3)});
		}catch(Exception e){}
		return mBinder;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// The Timer is a daemon thread, so it does not keep the process alive by itself.
		timer = new Timer(true);
		// First run after 60,000 ms (one minute), then every 300,000 ms (five minutes).
		timer.schedule(task,60000,60000*5);
	}
	
	/**
	 * Rebuilds queueList from the current user's rows, newest STARTTIME first. Columns are read by
	 * position 0 to 9, so this relies on the table's column order being id, flag, start time, end
	 * time, url, local path, file type, length, transferred size, status.
	 */
	private void getQueueFromDb(){
		// A new list object replaces any earlier one; the two are not merged.
		queueList = new CopyOnWriteArrayList<Queue>();
		Uri uri = Uri.parse("content://com.lorsanex.vdisk.provider/queue");
		// The username is read again on each reload, so the query always matches the account
		// stored in preferences.
		mUsername = new SharedPreferencesUtil(this).readString("username");
		Cursor cursor =this.resolver.query(uri, null, "USER=?", 
					new String[]{mUsername}, "STARTTIME DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Queue queue = new Queue();
				queue.setId(cursor.getInt(0));
				queue.setFlag(cursor.getInt(1));
				queue.setStartTime(cursor.getString(2));
				queue.setEndTime(cursor.getString(3));
				queue.setUrl(cursor.getString(4));
				queue.setLocalPath(cursor.getString(5));
				queue.setFileType(cursor.getString(6));
				queue.setFileLength(cursor.getLong(7));
				queue.setTransferSize(cursor.getLong(8));
				queue.setStatus(cursor.getInt(9));
				queueList.add(queue);
			}
			cursor.close();
		}
	}
	
	ITransferService.Stub mBinder = new ITransferService.Stub(){

		@Override
		public void upload(Queue up) throws RemoteException {
			startUpLoad(up);
		}

		@Override
		public void download(Queue down) throws RemoteException {
			startDownLoad(down);
		}

		@Override
		public boolean isRunning(int fileid) throws RemoteException {
			return false;
		}
		
		@Override
		public List<Queue> getQueueList() throws RemoteException {
			return queueList;
		}
		
		// Cancels one entry by id. A running entry is first set to 3, so the worker's finally
		// block keeps it as cancelled instead of marking it failed, and then its request is
		// aborted. A download's local file is deleted whether it was running or not. The row and
		// list item are then removed.
		@Override
		public void cancelQueue(int id) throws RemoteException {
			int listsize = queueList.size();
			int flag = 0;
			String qUrl = "content://com.lorsanex.vdisk.provider/queue/#";
			Uri deleteUri = Uri.parse(qUrl);
			for(int m=0;m<listsize;m++){
				Queue queue = queueList.get(m);
				if(queue.getId() != id){
					continue;
				}
				flag = queue.getFlag();
				if(flag == 1){
					if(queue.getStatus() == 1){
						queue.setStatus(3);
						cancelDownload();
					}
					File file = new File(queue.getLocalPath());
					file.delete();
				}else{
					if(queue.getStatus() == 1){
						queue.setStatus(3);
						cancelUpload();
					}
				}
				// The row is removed even for an entry that was not running, so a cancelled
				// waiting entry disappears from the table too.
				resolver.delete(deleteUri, "ID = ? ", new String[]{String.valueOf(queue.getId())});
				queueList.remove(m);
				break;
			}
			// Starts the first waiting entry of the same kind. If no entry had the id, flag stays
			// 0, so the first waiting upload is started.
			for(Queue down : queueList){
				if(down.getFlag() == flag && down.getStatus() == 0){
					if(flag == 0){
						startUpLoadIfIdle(down);
					}else{
						startDownLoadIfIdle(down);
					}
					break;
				}
			}
		}

		@Override
		public void pauseQueue(int id) throws RemoteException {
			for (Queue queue : queueList) {
				if (queue.getId() == id) {
					setStatus(queue,2,"");
					break;
				}
			}
			
		}

		@Override
		public Queue getQueue(int id) throws RemoteException {
			for (Queue queue : queueList) {
				if (queue.getId() == id) {
					return queue;
				}
			}
			return null;
		}

		@Override
		public boolean clearQueueList(int index) throws RemoteException {
			int listsize = queueList.size();
			String qUrl = "content://com.lorsanex.vdisk.provider/queue/#";
			Uri deleteUri = Uri.parse(qUrl);
			switch (index) {
			case 0:
				for(int m=0;m<listsize;m++){
					Queue queue = queueList.get(m);
					if(queueList.get(m).getFlag() != 0 || queue.getStatus() == 4){
						continue;
					}
					queueList.remove(m);
					// Stepping m and listsize back keeps the index on the element that slid into
					// the freed slot. Example: with [A, B], removing A at 0 sets m to -1, the loop
					// moves it back to 0, and B is checked next.
					m--;
					listsize--;
				}
				// The provider delete uses the same filter as the loop, so the list and the table
				// lose the same entries.
				resolver.delete(deleteUri, "FLAG = 0 AND STATUS!= 4", null);
				// Unfinished entries include a running one, so its request is aborted as well.
				cancelUpload();
				break;

			case 1:
				for(int m=0;m<listsize;m++){
					Queue queue = queueList.get(m);
					if(queue.getFlag() != 0 || queue.getStatus() != 4){
						continue;
					}
					queueList.remove(m);
					m--;
					listsize--;
				}
				resolver.delete(deleteUri, "FLAG = 0 AND STATUS= 4", null);
				break;
				
			case 2:
				for(int m=0;m<listsize;m++){
					Queue queue = queueList.get(m);
					if(1 != queueList.get(m).getFlag() || queue.getStatus() == 4){
						continue;
					}
					queueList.remove(m);
					m--;
					listsize--;
				}
				resolver.delete(deleteUri, "FLAG = 1 AND STATUS!= 4", null);
				cancelDownload();
				break;
				
			case 3:
				for(int m=0;m<listsize;m++){
					Queue queue = queueList.get(m);
					if(1 != queue.getFlag() || queue.getStatus() != 4){
						continue;
					}
					queueList.remove(m);
					m--;
					listsize--;
				}
				resolver.delete(deleteUri, "FLAG = 1 AND STATUS= 4", null);
				break;

			default:
				break;
			}
			return true;
		}

		@Override
		public void firstGetFileInfo() throws RemoteException {
			firstGetFile();
		}

		@Override
		public void retryQueue(int id) throws RemoteException {
			for(Queue retryQueue : queueList){
				if(retryQueue.getId() != id){
					continue;
				}
				if(retryQueue.getFlag() == 0){
					retryQueue.setTransferSize(0);
				}
				setStatus(retryQueue, 0,"");
				break;
			}
			
		}

		@Override
		public void getQueueListFromDb() throws RemoteException {
			getQueueFromDb();
		}
		
		@Override
		public void pauseQueueList() throws RemoteException {
			cancelDownload();
			cancelUpload();
			for (Queue queue : queueList) {
				if(queue.getStatus() == 0 || queue.getStatus() == 1){
					queue.setTransferSize(0);
					queue.setStatus(5);
				}
			}
			String qUrl = "content://com.lorsanex.vdisk.provider/queue/#";
			Uri uri = Uri.parse(qUrl);
			ContentValues values = new ContentValues();
			values.put("STATUS", 5);
			resolver.update(uri, values,"STATUS = ? OR STATUS = ?", new String[]{"0","1"});		
		}
	};
	
	/**
	 * An entry with the same id that is not cancelled (3) is kept, and the new request is dropped.
	 * A status-6 entry is first reset to 0 and started if idle. A cancelled entry has its row and
	 * list item removed and is replaced by down, which is appended, inserted into the table and
	 * started if idle.
	 */
	private void startDownLoad(Queue down){
		if(queueList == null){
			queueList = new CopyOnWriteArrayList<Queue>();
		}
		int listsize = queueList.size();
		for(int l=0;l<listsize;l++){
			Queue queue = queueList.get(l);
			if(queue.getId() != down.getId()){
				continue;
			}
			if(queue.getStatus() != 3){
				if(queue.getStatus() == 6){
					queue.setStatus(0);
					startDownLoadIfIdle(queue);
				}
				return;
			}
			String qUrl = "content://com.lorsanex.vdisk.provider/queue/#";
			Uri deleteUri = Uri.parse(qUrl);
			resolver.delete(deleteUri, "ID = ? ", new String[]{String.valueOf(queue.getId())});
			queueList.remove(l);
			break;
		}
		queueList.add(down);
		addContentValues(down);
		startDownLoadIfIdle(down);
	}
	 
	/**
	 * There is no duplicate-id check here: each call appends, inserts a row and tries to start.
	 */
	private void startUpLoad(Queue up){
		if(queueList == null){
			queueList = new CopyOnWriteArrayList<Queue>();
		}
		queueList.add(up);
		addContentValues(up);
		startUpLoadIfIdle(up);
	}
	
	
	/**
	 * Inserts one queue row from the entry plus mUsername. If the insert fails, the error is
	 * printed and ignored, so the entry still runs from memory.
	 */
	private void addContentValues(Queue down){
		Uri uri = Uri.parse("content://com.lorsanex.vdisk.provider/queue");	
		ContentValues values = new ContentValues();
		values.put("ID", down.getId());
		values.put("FLAG", down.getFlag());
		values.put("STARTTIME", down.getStartTime());
		values.put("ENDTIME",down.getEndTime());
		values.put("URL",down.getUrl());
		values.put("LOACLPATH",down.getLocalPath());
		values.put("FILETYPE",down.getFileType());
		values.put("FILELENGTH",down.getFileLength());
		values.put("TRANSFERSIZE", down.getTransferSize());
		values.put("STATUS",down.getStatus());
		values.put("USER",mUsername);
		try {
			this.resolver.insert(uri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only one download runs at a time. A new thread starts only when no flag-1 entry is in status
	 * 1, and the entry is marked 1 before it starts, so a second call cannot start another one.
	 * downLoad writes status 1, or puts the entry back to 0 when the network check stops it.
	 */
	private synchronized void startDownLoadIfIdle(final Queue down){
		boolean isRunning = false;
		for (Queue cur: queueList) {
			if (cur.getFlag() == 1 && cur.getStatus() == 1) {
				isRunning = true;
				break;
			}
		}
		if(!isRunning){
			down.setStatus(1);
			Thread thread = new Thread(){
				@Override
				public void run(){
					downLoad(down);
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Upload counterpart of startDownLoadIfIdle: the same check-and-mark under the service's lock,
	 * applied to flag-0 entries, running upLoad on the new thread.
	 */
	private synchronized void startUpLoadIfIdle(final Queue up){
		boolean isRunning = false;
		for (Queue cur: queueList) {
			if (cur.getFlag() == 0 && cur.getStatus() == 1) {
				isRunning = true;
				break;
			}
		}
		if(!isRunning){
			up.setStatus(1);
			Thread thread = new Thread(){
				@Override
				public void run(){
					upLoad(up);
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Sets the status in memory, then adds the work each status needs to one STATUS update. Status
	 * 4 sends a complete broadcast and sets ENDTIME. Status 5 sends a fail broadcast, and for
	 * downloads also saves the transfer size. Status 2 saves the size, broadcasts and starts the
	 * next waiting download. Status 0 starts the entry if idle. Statuses 1 and 3 write only
	 * STATUS.
	 */
	private void setStatus(Queue down , int status ,String message){
		down.setStatus(status);
		
		String qUrl = "content://com.lorsanex.vdisk.provider/queue/#";
		Uri uri = Uri.parse(qUrl);
		ContentValues values = new ContentValues();
		values.put("STATUS", status);
		
		if(status == 4){
			// The name sent in broadcasts is the text after the last '/', or the whole path if it
			// has none. Example: "/sdcard/vdisk/a.txt" gives "a.txt".
			String filename= down.getLocalPath().substring(down.getLocalPath().lastIndexOf("/") + 1);
			if(down.getFlag() == 0){
				Intent intent0 = new Intent();
		        intent0.setAction("com.lorsanex.vdisk.action.upload.complete");
		        intent0.putExtra("name", filename);
		        intent0.putExtra("fileid", down.getId());
		        intent0.putExtra("username", mUsername);
		        sendBroadcast(intent0);
			}else{
				Intent intent1 = new Intent();
			    intent1.setAction("com.lorsanex.vdisk.action.download.complete");
			    intent1.putExtra("name", filename);
			    intent1.putExtra("fileid", down.getId());
			    intent1.putExtra("username", mUsername);
			    sendBroadcast(intent1);
			}
		}else if(status == 5){
			String filename= down.getLocalPath().substring(down.getLocalPath().lastIndexOf("/") + 1);
			if(down.getFlag() == 0){
				Intent intent0 = new Intent();
		        intent0.setAction("com.lorsanex.vdisk.action.upload.fail");
		        intent0.putExtra("name", filename);
		        intent0.putExtra("fileid", down.getId());
		        intent0.putExtra("username", mUsername);
		        sendBroadcast(intent0);
			}else{
				values.put("TRANSFERSIZE", down.getTransferSize());
				Intent intent1 = new Intent();
			    intent1.setAction("com.lorsanex.vdisk.action.download.fail");
			    intent1.putExtra("name", filename);
			    intent1.putExtra("fileid", down.getId());
			    intent1.putExtra("username", mUsername);
			    sendBroadcast(intent1);
			}
		}else if(status == 2){
			String filename= down.getLocalPath().substring(down.getLocalPath().lastIndexOf("/") + 1);
			values.put("TRANSFERSIZE", down.getTransferSize());
			Intent intent = new Intent();
			intent.setAction("com.lorsanex.vdisk.action.download.pause");
			intent.putExtra("name", filename);
			intent.putExtra("fileid", down.getId());
			intent.putExtra("username", mUsername);
			sendBroadcast(intent);
			
			// The paused entry is no longer status 1, so the check in startDownLoadIfIdle lets the
			// next waiting download start right away.
			for (Queue queue : queueList) {
				if(queue.getStatus() == 0 && queue.getFlag() == 1){
					startDownLoadIfIdle(queue);
					break;
				}
			}
		}
		
		if(status == 4){
			values.put("ENDTIME",StringUtil.getCurrentTime());
			down.setEndTime(StringUtil.getCurrentTime());
		}
		
		// Statuses 0 and 4 also go through the row update below, which runs after any start or
		// broadcast here.
		if(status == 0){
			if(down.getFlag() == 0){
				startUpLoadIfIdle(down);
			}else{
				startDownLoadIfIdle(down);
			}
		}
		// The row is matched by the entry's current id, so it must agree with the ID stored in the
		// table.
		resolver.update(uri, values, "ID = ? ", new String[]{String.valueOf(down.getId())});
	}

	private void downLoad(Queue down){
		InputStream input = null;
		// isContinues is true when bytes were already saved. It decides whether the byte count
		// continues from the offset or starts from 0.
		boolean isContinues = down.getTransferSize() == 0 ? false : true;
		if(ActivityUtil.isNetworkConnected(this)){
			boolean isFromDisk = false;
			// An entry whose end time equals "fromDisk" is fetched with diskDownload; other
			// entries with an empty url use download with the saved offset.
			if (down.getEndTime().equals("fromDisk")) {
				isFromDisk = true;
			}
			long offset = down.getTransferSize();
			SharedPreferencesUtil setting = new SharedPreferencesUtil(this);
			// Without an explicit setting, transfers are allowed on Wi-Fi only. When the check
			// fails, no thread work is done and the entry goes back to waiting (0) below.
			boolean onlywifi = setting.isActive("onlywifi", true);
			if(ActivityUtil.isWifiEnabled(this) || !onlywifi){
				// startDownLoadIfIdle set status 1 only in memory; this call also writes it to the
				// row.
				setStatus(down,1,"");
				RandomAccessFile out = null;
				int percent = 0;
				try {
					App app = (App)getApplicationContext();
					QuareManager qm = app.getQuareManager();
					String strurl ;
					// An empty url means the entry id is sent as the file reference; any other url
					// is fetched with storedownload.
					if(down.getUrl().equals("")){
						strurl = String.valueOf(down.getId());
						if(isFromDisk) {
							mHttpGet = qm.diskDownload(strurl);
						} else {							
							mHttpGet = qm.download(strurl ,down.getTransferSize());
						}						
					}else{
						strurl = down.getUrl();
						mHttpGet = qm.storedownload(strurl);
					}
					// The request runs on the client QuareManager keeps statically, the same
					// client that uploads use.
					HttpResponse response = QuareManager.mHttpClient.execute(mHttpGet);
					// A whole-file reply (200, not 206 for a range) is written from byte 0.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						offset = 0;
					}
					HttpEntity entity = response.getEntity();
					input = FileUtil.getUngzippedContent(entity);
					File file = new File(down.getLocalPath());
					File parentFile = new File(file.getParent());
					// Parent folders are created first, because RandomAccessFile cannot create
					// missing directories.
					parentFile.mkdirs();
					out = new RandomAccessFile(file,"rw");
					long downSize = 0;
					// Resume: the file is cut at the saved byte offset, writing starts there, and
					// the count continues from it. The offset is sent to the server only on the
					// plain download() path; diskDownload and storedownload get no offset, so their
					// whole-file replies start over at 0.
					out.setLength(offset);
					out.seek(offset);
					downSize = isContinues ? offset : 0;
					// The stored length is used when known. Otherwise Content-Length is used,
					// which is -1 when the reply has none, and it is saved into the queue.
					long totalSize = down.getFileLength();
					if (totalSize == 0) {
						totalSize = entity.getContentLength();
						down.setFileLength(totalSize);
					}
					//下载密码错误 
					if (totalSize == -1 && strurl.contains("&password=")) {
						String filename= down.getLocalPath().substring(down.getLocalPath().lastIndexOf("/") + 1);
						Intent intent2 = new Intent();
					    intent2.setAction("com.lorsanex.vdisk.action.download.pwderror");
					    intent2.putExtra("name", filename);
					    intent2.putExtra("fileid", down.getId());
					    intent2.putExtra("username", mUsername);
					    sendBroadcast(intent2);
					}
					byte [] buffer = new byte[BUFFER_SIZE];
					int numread = 0;
					while ((numread = input.read(buffer)) != -1) {
						out.write(buffer, 0, numread);
						downSize += numread;
						down.setTransferSize(downSize);
						// Example: 5,120 of 10,240 bytes gives 50. A broadcast is sent only when
						// the whole percent rises, so at most about 100 per run. With a length of
						// -1 the percent is negative, so no progress broadcast is sent and the
						// 100% check never fires.
						int nowPercent = (int)((float)downSize / totalSize * 100);
						if(nowPercent > percent){
							percent = nowPercent;
							Intent mIntent = new Intent();
				            mIntent.setAction("com.lorsanex.vdisk.action.download.progress");
				            mIntent.putExtra("id", down.getId());
				            mIntent.putExtra("transfer", downSize);
				            sendBroadcast(mIntent);
						}
						// With a known length, completion is judged by reaching 100%, not by end of
						// stream. The file is closed before setStatus(4) sends the complete broadcast.
						if(nowPercent == 100){
							//下载成功
							out.close();
							setStatus(down, 4 ,"");
						}
						// The loop stops on any status other than running: pause (2), cancel (3)
						// or done (4). After setStatus(4) this check ends the loop even if more
						// bytes follow.
						if (down.getStatus() != 1) {
							break;
						}
					}
					// With no length to go by (an empty file, or no Content-Length), the end of the
					// stream completes it; a code download with no length had a wrong code (above).
					if (totalSize <= 0 && down.getStatus() == 1 && !strurl.contains("&password=")) {
						out.close();
						setStatus(down, 4 ,"");
					}
				} catch (Exception e) {
					return;
				} finally {
					// Any exit that left the entry at 0 or 1 counts as a failure and becomes 5.
					// This includes an exception, or the stream ending before 100% of a known
					// length. Pause (2), cancel (3), done (4) and an earlier failure (5) are kept.
					// The finally block also runs after the return in the catch.
					if(down.getStatus() != 3 && down.getStatus() != 4 && down.getStatus() != 5 && down.getStatus() != 2){
						setStatus(down, 5,"");
					}
					// A second close of the RandomAccessFile does nothing. If input or out never
					// opened, the call on null throws and the second catch absorbs it.
					try{
						out.close();
						input.close();
					}catch(IOException e1){
						e1.printStackTrace();
					}catch(Exception e1){
						e1.printStackTrace();
					}
					// After every exit, whatever its result, the first waiting download is offered
					// a start.
					for (Queue u : queueList) {
						int flag = u.getFlag();
						if(flag == 1 && u.getStatus() == 0){
							startDownLoadIfIdle(u);
							break;
						}
					}
				}
			}
		}
		// Only the in-memory status changes here; the table row keeps the value it had.
		if(down.getStatus() == 1){
			down.setStatus(0);
		}
	}
	
	/**
	 * Closes expired pooled connections before each request. On an IOException it aborts the
	 * request so its connection is not left held, and rethrows.
	 */
	public HttpResponse executeHttpRequest(DefaultHttpClient httpClient, HttpRequestBase httpRequest) throws IOException {
		try {
			httpClient.getConnectionManager().closeExpiredConnections();
			return httpClient.execute(httpRequest);
		} catch (IOException e) {
			
			httpRequest.abort();
			throw e;
		}
	}
	
	/**
	 * The queue id of a finished upload: the server file id with "666" appended, e.g. 1234 gives
	 * 1234666. Past int range (file ids above 2147482) the entry keeps its own id.
	 */
	private int uploadedId(String fileid, Queue up) {
		long id = Long.valueOf(fileid + "666");
		return id > Integer.MAX_VALUE ? up.getId() : (int) id;
	}

	/**
	 * isExist true sends the request with no file body; this is the path taken when the MD5 check
	 * did not answer "0". An end time of "disk" or "frienddisk" selects diskUpload, any other uses
	 * upload; both get the url, length, name and the md5 field.
	 */
	private void uploadMethod(Queue up,Boolean isExist){
		boolean isFromDisk = false;
		if (up.getEndTime().equals("disk")) {
			isFromDisk = true;
		}
		boolean isFromFriendDisk = false;
		if (up.getEndTime().equals("frienddisk")){
			isFromFriendDisk = true;
		}
		String message = "";
		try {
			String localPath = up.getLocalPath();
			String filename= localPath.substring(localPath.lastIndexOf("/") + 1);
			App app = (App)getApplicationContext();
			QuareManager qm = app.getQuareManager();
			if(!isFromDisk && !isFromFriendDisk){
				mHttpPost = qm.upload(up.getUrl(), String.valueOf(up.getFileLength()),filename ,md5);
			}else{
				mHttpPost = qm.diskUpload(up.getUrl(), String.valueOf(up.getFileLength()), filename ,md5);
			}
			if(!isExist){
				// The entity reports bytes written to transferred, which passes them to
				// publishProgress for the byte count and the progress broadcast.
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {
							
							@Override
							public void transferred(long num) {
								publishProgress(num, up);
							}
						});
				File uploadFile = new File(up.getLocalPath());
				multipartContent.addPart("uploaded_file", new FileBody(uploadFile));

				mHttpPost.setEntity(multipartContent);
			}
			HttpResponse response = executeHttpRequest(QuareManager.mHttpClient,mHttpPost);
			switch(response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();				
				FileMessageParser mParser = new FileMessageParser();
				FileMessage msg = entity == null ? null : mParser.parse(EntityUtils.toString(entity, "UTF-8"));
				message = msg.getMessage();
				// Only code "1" counts as success. The queue row is given the new id, then a row
				// for the file is added to the table that matches the upload target.
				if (msg != null && msg.getCode().equals("1")) {
					ContentValues values;
					Uri uri;
					boolean isFromCamera = false;
					// A url of "camera" marks a camera upload. For other uploads the url holds the
					// parent folder id, which is read with Integer.valueOf.
					if(up.getUrl().equals("camera")){
						isFromCamera = true;
					}
					values = new ContentValues();
					uri = Uri.parse("content://com.lorsanex.vdisk.provider/queue");
					if(isFromCamera){
						String fileid = msg.getMessage();
						fileid = fileid.substring(0,fileid.lastIndexOf("|"));
						// The new queue ID is the server file id with "666" appended as digits,
						// e.g. message "1234|x" gives "1234", then 1234666 (see uploadedId).
						values.put("ID", uploadedId(fileid, up));
					}else{
						values.put("ID", uploadedId(msg.getMessage(), up));
					}
					resolver.update(uri, values, "ID = ? ", new String[]{String.valueOf(up.getId())});

					// Any exception while building or inserting the file row is ignored here, so
					// the final status depends on whether setStatus(4) has already run.
					try {
						SharedPreferencesUtil settings = new SharedPreferencesUtil(
								this);
						String cameraParentId = settings
								.readString("cameraid");
						String videoParentId = settings.readString("videoid");
						values = new ContentValues();
						boolean isInsert = true;
						if (isFromDisk) {
							uri = Uri.parse("content://com.lorsanex.vdisk.mydisk.provider/sharedisk");
							values.put("TYPE", 0);
							values.put("CREAGE_TIME", up.getStartTime());
							values.put("PUBLIC_URL", "");
							values.put("FILE_TYPE", up.getFileType());
							values.put("FILE_SIZE", up.getFileLength());
							values.put("FILE_NAME", filename);
							values.put("ACCESS_PSW", "");
							values.put("FOLDER_LEVEL", "");
							values.put("STOREFILE", "");
							values.put("PARENTID", Integer.valueOf(up.getUrl()));
							values.put("FILE_ID", Integer.valueOf(msg.getMessage()));
							up.setId(uploadedId(msg.getMessage(), up));
						} else if(isFromFriendDisk){
							uri = Uri.parse("content://com.lorsanex.vdisk.friendsdisk.provider/friendsdisk");
							values.put("TYPE", 0);
							values.put("CREAGE_TIME", up.getStartTime());
							values.put("PUBLIC_URL", "");
							values.put("FILE_TYPE", up.getFileType());
							values.put("FILE_SIZE", up.getFileLength());
							values.put("FILE_NAME", filename);
							values.put("ACCESS_PSW", "");
							values.put("FOLDER_LEVEL", "");
							values.put("STOREFILE", "");
							values.put("PARENTID", Integer.valueOf(up.getUrl()));
							values.put("FILE_ID", Integer.valueOf(msg.getMessage()));
							up.setId(uploadedId(msg.getMessage(), up));
						} else {
							uri = Uri.parse("content://com.lorsanex.vdisk.fileinfo.provider/fileinfo");
							values.put("TYPE", 0);
							if (msg.getCreateTime() != null) {
								values.put("CREAGE_TIME", msg.getCreateTime());
							} else {
								values.put("CREAGE_TIME", up.getStartTime());
							}
							values.put("PUBLIC_URL", "");
							values.put("FILE_TYPE", up.getFileType());
							values.put("FILE_SIZE", up.getFileLength());
							values.put("FILE_NAME", msg.getName());
							values.put("ACCESS_PSW", "");
							values.put("FOLDER_LEVEL", "");
							values.put("STOREFILE", "");
							if (up.getUrl().equals("camera")) {
								String fileid = msg.getMessage();
								fileid = fileid.substring(0, fileid.lastIndexOf("|"));
								String extName = filename.substring(
										filename.lastIndexOf(".") + 1,
										filename.length()).toLowerCase();
								values.put("FILE_ID", Integer.valueOf(fileid));
								up.setId(uploadedId(fileid, up));

								String parentid;
								// The extension is compared in lower case: "IMG.JPG" gives "jpg"
								// and goes to the cameraid folder; anything else, such as "mp4",
								// goes to videoid.
								if (extName.equals("jpg")) {
									parentid = cameraParentId;
								} else {
									parentid = videoParentId;
								}
								values.put("PARENTID", Integer.valueOf(parentid));
								// If the parent folder row is not in the file table, firstGetFile
								// reloads the whole table from the server instead of inserting
								// this single row, and setStatus(4) is skipped on this path.
								Cursor cursor = resolver.query(uri, null, "FILE_ID=?", new String[] { parentid },null);
								if (cursor.getCount() == 0) {
									cursor.close();
									isInsert = false;
									firstGetFile();
								} else {
									cursor.close();
								}
							} else {
								values.put("PARENTID", Integer.valueOf(up.getUrl()));
								values.put("FILE_ID", Integer.valueOf(msg.getMessage()));
								up.setId(uploadedId(msg.getMessage(), up));
							}
						}
						// Status 4 is set, and the complete broadcast sent, before the file row is
						// inserted.
						if (isInsert) {
							setStatus(up, 4,"");
							resolver.insert(uri, values);
						}
					} catch (Exception e) {
					}
				}
				break;
			// Each error code drains the body so the connection can be reused, then throws; the
			// catch below logs it and the finally block records the failure.
			case HttpStatus.SC_NOT_FOUND:
				response.getEntity().consumeContent();
				throw new BaseException("网络地址错误");
	        case HttpStatus.SC_UNAUTHORIZED:
	        	response.getEntity().consumeContent();
	        	throw new CredentialsException("网络站点访问未经授权");
	        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
	        	response.getEntity().consumeContent();
	        	throw new BaseException("服务器内部错误");
	        default: {
	        	response.getEntity().consumeContent();
	        	throw new BaseException("连接服务器错误，请稍候.");
	        }
			}
		} catch (Exception e) {
			Log.i(TAG,"上传失败");
			return;
		} finally {
			// Any status other than cancelled, done or already failed becomes 5, carrying the
			// server message if one was parsed. The first waiting upload is then started.
			if(up.getStatus() != 4 && up.getStatus() != 5 && up.getStatus() != 3){
				setStatus(up, 5,message);
			}
			for (Queue u : queueList) {
				if(u.getFlag() == 0 && u.getStatus() == 0){
					startUpLoadIfIdle(u);
					break;
				}
			}
		}
	}

	/**
	 * Uploads to the disk target in one step: it computes its own checksum into a local variable
	 * and always sends the file. The reply is parsed with RegMessageParser, and on code "1" the
	 * queue row is given the new id and a sharedisk row is inserted. Failure handling matches
	 * uploadMethod.
	 */
	private void diskUpload(Queue up) {
		String message = "";
		try {
			ContentValues values;
			Uri uri;
			String localPath = up.getLocalPath();
			String filename= localPath.substring(localPath.lastIndexOf("/") + 1);
			String md5 = MD5.md5sum(up.getLocalPath());
			App app = (App)getApplicationContext();
			QuareManager qm = app.getQuareManager();
			mHttpPost = qm.diskUpload(up.getUrl(), String.valueOf(up.getFileLength()), filename ,md5);
			
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						
						@Override
						public void transferred(long num) {
							publishProgress(num, up);
						}
					});
			File uploadFile = new File(up.getLocalPath());
			multipartContent.addPart("uploaded_file", new FileBody(uploadFile));

			mHttpPost.setEntity(multipartContent);
			HttpResponse response = executeHttpRequest(QuareManager.mHttpClient,mHttpPost);
			switch(response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				RegMessageParser mParser = new RegMessageParser();
				ReturnMessage msg = entity == null ? null : mParser.parse(EntityUtils.toString(entity, "UTF-8"));
				message = msg.getMessage();
				if (msg != null && msg.getCode().equals("1")) {
					values = new ContentValues();
					uri = Uri.parse("content://com.lorsanex.vdisk.provider/queue");
					values.put("ID", uploadedId(msg.getMessage(), up));
					resolver.update(uri, values, "ID = ? ", new String[]{String.valueOf(up.getId())});
					
					try{
						uri = Uri.parse("content://com.lorsanex.vdisk.mydisk.provider/sharedisk");
						values = new ContentValues();
						values.put("TYPE", 0);
						values.put("CREAGE_TIME", up.getStartTime());
						values.put("PUBLIC_URL", "");
						values.put("FILE_TYPE", up.getFileType());
						values.put("FILE_SIZE", up.getFileLength());
						values.put("FILE_NAME", filename);
						values.put("ACCESS_PSW", "");
						values.put("FOLDER_LEVEL", "");
						values.put("STOREFILE", "");
						values.put("PARENTID", Integer.valueOf(up.getUrl()));
						values.put("FILE_ID", Integer.valueOf(msg.getMessage()));
						up.setId(uploadedId(msg.getMessage(), up));
						
						setStatus(up, 4,"");
						resolver.insert(uri, values);
					}catch(Exception e){}
				}
				break;
			case HttpStatus.SC_NOT_FOUND:
				response.getEntity().consumeContent();
				throw new BaseException("网络地址错误");
	        case HttpStatus.SC_UNAUTHORIZED:
	        	response.getEntity().consumeContent();
	        	throw new CredentialsException("网络站点访问未经授权");
	        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
	        	response.getEntity().consumeContent();
	        	throw new BaseException("服务器内部错误");
	        default: {
	        	response.getEntity().consumeContent();
	        	throw new BaseException("连接服务器错误，请稍候.");
	        }
			}
		} catch (Exception e) {
			Log.i(TAG,"上传失败");
			return;
		} finally {
			if(up.getStatus() != 4 && up.getStatus() != 5 && up.getStatus() != 3){
				setStatus(up, 5,message);
			}
			for (Queue u : queueList) {
				if(u.getFlag() == 0 && u.getStatus() == 0){
					startUpLoadIfIdle(u);
					break;
				}
			}
		}
	}

	private void upLoad(Queue up){
		if(ActivityUtil.isNetworkConnected(this)){
			SharedPreferencesUtil setting = new SharedPreferencesUtil(this);
			boolean onlywifi = setting.isActive("onlywifi", true);
			if(ActivityUtil.isWifiEnabled(this) || !onlywifi){
				// The size limit comes from the "maxfilesize" setting. A blank or unparseable
				// value leaves max at 0, which means no limit.
				String maxfilesize = setting.readString("maxfilesize");
				int max = 0;
				if (!StringUtil.isEmpty(maxfilesize)) {
					try {
						max = Integer.valueOf(maxfilesize);
					} catch (Exception e) {
					}
				}
				// Example: with a limit of 1048576 and a length of 2000000, the entry is marked 5
				// with a message and no request is sent.
				if(max > 0 && up.getFileLength() > max){
					setStatus(up, 5,"文件过大，无法上传");
				}else{
					setStatus(up, 1,"");
					App app = (App)getApplicationContext();
					QuareManager qm = app.getQuareManager();
					boolean isFromCamera = false;
					if(up.getUrl().equals("camera")){
						isFromCamera = true;
					}
					// Camera uploads skip the MD5 check and always send the file body.
					if(isFromCamera) {
						uploadMethod(up, false);
					} else {
						try {
								// The checksum is stored in the shared field because uploadMethod
								// reads it from there rather than taking it as a parameter.
								md5 = MD5.md5sum(up.getLocalPath());
								HttpPost temPost = qm.checkMD5(md5,String.valueOf(up.getFileLength()));
								HttpResponse mResponse = QuareManager.mHttpClient.execute(temPost);
								switch(mResponse.getStatusLine().getStatusCode()) {
								case HttpStatus.SC_OK:
									HttpEntity resEntity = mResponse.getEntity();
									RegMessageParser parser = new RegMessageParser();
									ReturnMessage msg = resEntity == null ? null : parser.parse(EntityUtils.toString(resEntity, "UTF-8"));
									// A reply code of "0" sends the file. Any other code, or a
									// reply with no body, sends the request with no file.
									if (msg != null && msg.getCode().equals("0")) {
										uploadMethod(up, false);
									} else {
										//文件已存在
										uploadMethod(up, true);
									}
									break;
								case HttpStatus.SC_NOT_FOUND:
									mResponse.getEntity().consumeContent();
									throw new BaseException("网络地址错误");
						        case HttpStatus.SC_UNAUTHORIZED:
						        	mResponse.getEntity().consumeContent();
						        	throw new CredentialsException("网络站点访问未经授权");
						        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						        	mResponse.getEntity().consumeContent();
						        	throw new BaseException("服务器内部错误");
						        default: {
						        	mResponse.getEntity().consumeContent();
						        	throw new BaseException("连接服务器错误，请稍候.");
						        }
								}
							} catch (Exception e) {
								// The checksum or check request failed before uploadMethod ran, so
								// its finally block did not run. This repeats its work: the
								// failure status is recorded and the next waiting upload starts.
								if(up.getStatus() != 4 && up.getStatus() != 5 && up.getStatus() != 3){
									setStatus(up, 5,"");
								}
								for (Queue u : queueList) {
									if(u.getFlag() == 0 && u.getStatus() == 0){
										startUpLoadIfIdle(u);
										break;
									}
								}
							}
					}					
				}
			}
		}
		// A network check that stopped the upload leaves it waiting, as startUpLoadIfIdle found it.
		if(up.getStatus() == 1){
			up.setStatus(0);
		}
	}
	
	public void cancelUpload(){
		try{
			// mHttpPost is null before the first upload; the exception that causes is ignored, as
			// is any error from abort.
			mHttpPost.abort();
		}catch(Exception e){}
	}
	
	public void cancelDownload(){
		try{
			// The same as cancelUpload, for the current download request.
			mHttpGet.abort();
		}catch(Exception e){}
	}
	
	/**
	 * Stores the bytes sent as the entry's transfer size. percent starts at 0 on every call, so a
	 * broadcast goes out whenever the whole percent is above 0. Example: with a length of
	 * 1,000,000, 5,000 bytes gives 0 and no broadcast; 10,000 gives 1 and a broadcast.
	 */
	public void publishProgress(long num ,Queue up) {
		up.setTransferSize(num);
		int percent = 0;
        int nowPercent = (int)((float)(num) / up.getFileLength() * 100);
        if(nowPercent > percent){
        	Intent mIntent = new Intent();
            mIntent.setAction("com.lorsanex.vdisk.action.upload.progress");
            mIntent.putExtra("id", up.getId());
            mIntent.putExtra("transfer", num);
            sendBroadcast(mIntent);
        }
	}
	
	/**
	 * Replaces the whole file-info table with the server's list: a delete with no selection clears
	 * every row, then one bulkInsert adds the new set. Only BaseException and IOException are
	 * caught and printed.
	 */
	public void firstGetFile(){
		App app = (App)getApplicationContext();
		QuareManager qm = app.getQuareManager();
		try {
			Group<FileInfo> fileList = qm.getAllFileList();
			String dUrl = "content://com.lorsanex.vdisk.fileinfo.provider/fileinfo/#";
			Uri deleteUri = Uri.parse(dUrl);
			resolver.delete(deleteUri, null, null);
			Uri uri = Uri
					.parse("content://com.lorsanex.vdisk.fileinfo.provider/fileinfo");
			int indexFile = 0;
			ContentValues[] result = null;
			// For an empty list, result stays null, so the table is left cleared with nothing
			// inserted.
			if (fileList != null && fileList.size() > 0) {
				result = new ContentValues[fileList.size()];
			}
			for (FileInfo file : fileList) {
				ContentValues values = new ContentValues();
				values.put("FILE_ID", file.getFileID());
				// Folders are stored as TYPE 1 and files as 0, the same TYPE 0 that the upload
				// paths write.
				values.put("TYPE", file.isFolder() ? 1 : 0);
				values.put("PARENTID", file.getParentID());
				values.put("CREAGE_TIME", file.getCreateTime());
				values.put("PUBLIC_URL", file.getPublicUrl());
				values.put("FILE_TYPE", file.getFileType());
				values.put("FILE_SIZE", file.getFileSize());
				values.put("FILE_NAME", file.getFileName());
				values.put("ACCESS_PSW", file.getAccessPwd());
				values.put("FOLDER_LEVEL", file.getFolderLevel());
				values.put("STOREFILE", file.getStoreFile());
				result[indexFile++] = values;
			}
			if (result != null) {
				resolver.bulkInsert(uri, result);
			}
		} catch (BaseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		return super.onUnbind(intent);
	}
	
}
