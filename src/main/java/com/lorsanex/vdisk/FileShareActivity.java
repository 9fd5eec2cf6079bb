/*
 * Shares a file by e-mail. It takes the file id and a default body from the launching intent, lets
 * the user edit the address list and body, validates them and sends through the App's QuareManager
 * in a background task. Back, whether from the key or the title button, asks for confirmation
 * before closing. The task shows a spinner while running, then finishes the screen on success,
 * goes to LoginActivity on a RedirectsException, or shows an error toast.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lorsanex.vdisk.action.TabChanger;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.StringUtil;

public class FileShareActivity extends BaseActivity implements TabChanger{
	private static final String TAG = "FileShareActivity";
	private static final boolean DEBUG = false;


	    private Context mContext;
	    /**
	     * Taken from the "fileid" extra, 0 when absent; it is sent as a string with the mail
	     * request.
	     */
	    private int fileid;
	    /**
	     * Starts as the intent's "body" extra, then is replaced by the trimmed editor text just
	     * before sending.
	     */
	    private String mBody;
	    private String mAddress;
	    private ProgressDialog mProgressDialog;
	    private EditText mEtTitle;
	    private EditText mEtContent;


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mContext = this;
			
			// Must run before setUpViews, which copies mBody into the content field.
			getInitData();
			
			//设置是否在栈顶
			this.setIsTop(false);
			setUpViews();
		}
		
	    /**
	     * 获取初始化数据
	     */
	    public void getInitData() {
	        Intent intent = getIntent();
	        fileid =  intent.getIntExtra("fileid", 0);
	        mBody = intent.getStringExtra("body");
	    }
	    
		/**
		 * 设置界面UI
		 */
		private void setUpViews() {
			setView(R.layout.file_share);

	        baseView.ibBack.setVisibility(View.VISIBLE);
			baseView.ibRight.setBackgroundResource(R.drawable.mult_selector);
			baseView.ibRight.setVisibility(View.VISIBLE);
			
			mEtTitle = (EditText) findViewById(R.id.et_title);
			mEtContent = (EditText) findViewById(R.id.et_content);
			
			// Created once and reused by every MailShareTask run.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			mEtContent.setText(mBody);
		}
		
		@Override
		public void changeTab(int tabIndex) {
			//接口预留
		}

		@Override
		protected void handleTitleEvent(View v, int leftOrRight) {
	        if (leftOrRight == 0) {
	        	openDialog() ;
     		} else if (leftOrRight == 1) {
    	    	// The views are read into fields before the task starts, because doInBackground
    	    	// uses these fields rather than the views.
    	    	mAddress = mEtTitle.getText().toString().trim();
    	    	mBody = mEtContent.getText().toString().trim();
    	    	if(StringUtil.isEmpty(mAddress)) {
    	    		showToast(R.string.share_mail_address_err);
    	    	} else if(StringUtil.isEmpty(mBody)) {
    	    		showToast(R.string.share_mail_body_err);
    	    	} else {
    	    		
    	    		String addValue[] = mAddress.split(";");
    	    		for(String string : addValue){    	    			
        	    		if(!StringUtil.isEmailFormat(string)) {
        	    			showToast(R.string.share_mail_address_format_err);
        	    			return;
        	    		}
    	    		}
    	    		MailShareTask mailShareTask = new MailShareTask();
    	        	// The string argument is not read by doInBackground.
    	        	mailShareTask.execute("");
    	    	}
    	    }
		}
		
		@Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean result = true;
            // Back is handled here for every screen state, so BaseActivity's quit dialog never
            // appears on this screen; other keys fall through.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            	openDialog() ;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
            return result;
        }
		
		/**
		 * The positive button closes the screen without sending, and the negative button only
		 * dismisses the dialog.
		 */
		private void openDialog() {
        	Dialog alertDialog = new AlertDialog.Builder(mContext)
            .setTitle(mContext.getString(R.string.share_send_cancel_tip))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(mContext.getString(R.string.share_send_cancel_content))
            .setPositiveButton("确定", 
            		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				finish();
			}
        	})
            .setNegativeButton("取消", null)
            .create();
			alertDialog.show();
		}
		
	    /**
	     * 邮箱分享任务
	     */
	    private class MailShareTask extends AsyncTask<String, Integer, ReturnMessage> {
	        /**
	         * At most one of these two is set per run; onPostExecute checks the redirect first.
	         */
	        private Exception mTaskException;
	    	private RedirectsException  redirectsException;
	        
	        protected void onPreExecute() {
	            super.onPreExecute();
	            mProgressDialog.setMessage(getString(R.string.share_send_logining));
	            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                
	                public void onCancel(DialogInterface dialog) {
	                    // Cancelling the spinner cancels the task with interruption, so
	                    // onCancelled runs instead of onPostExecute.
	                    cancel(true);
	                }
	            });
	            mProgressDialog.show();
	        }

	        protected ReturnMessage doInBackground(String... params) {
	            App app = (App)(mContext.getApplicationContext());
	            QuareManager qm = app.getQuareManager();

	            try {
	            	// Blocking network call on the background thread. Its ReturnMessage goes
	            	// unchanged to onPostExecute, and a null result marks a caught exception.
	            	return qm.mailShare(mAddress, String.valueOf(fileid), mBody);
	            } catch (RedirectsException rex) {
	            	redirectsException = rex;
	            	
	            } catch (Exception ex) {
	                mTaskException = ex;    
	            }
	            return null;
	        }

	        protected void onPostExecute(ReturnMessage returnMsg) {

	            if(FileShareActivity.this.mContext != null) {
	            	
	            	mProgressDialog.dismiss();
	            	if(redirectsException!=null){
	            		showLongToast(getString(R.string.network_error));
		                Intent intent = new Intent();
		    			intent.setClass(mContext, LoginActivity.class);
		    			startActivity(intent);
		    			finish();
	            	}else if (mTaskException != null) {
	                    // Uses the current network state to tell a missing connection apart from a
	                    // failed send.
	                    if(!ActivityUtil.isNetworkConnected(mContext)){
	                    	showToast("网络未连接");
	                    }else{
	                    	showToast("邮件发送失败,请重新发送");
	                    }
	                } else {

	                	// Code "1" shows the server message and closes the screen; any other code
	                	// shows the message and stays open so the user can resend.
	                	if(returnMsg.getCode().equals("1")) {
	                    	showToast(returnMsg.getMessage());
	                    	finish();
	                	} else {
	                		showToast(returnMsg.getMessage());
	                	}
	                }
	            }
	        }


	        protected void onCancelled() {
	            super.onCancelled();
	        }
	    }
}
