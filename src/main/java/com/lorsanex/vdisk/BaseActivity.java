/*
 * Base screen for the app's activities. It hides the window title and swaps in a shared title-bar
 * layout through setView. Clicks on the back button, right button and title become
 * handleTitleEvent calls with codes 0, 1 and 2, and error messages are routed to toasts through a
 * handler. An ExitReceiver built with this activity is registered in onCreate and unregistered in
 * onDestroy, and usage statistics are reported in onResume and onPause. Subclasses must call
 * setView after super.onCreate before touching baseView, and back shows a quit dialog only after
 * setIsTop(true).
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.mobclick.android.MobclickAgent;
import com.lorsanex.vdisk.action.ExitReceiver;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.DialogFactory;
import com.lorsanex.vdisk.view.BaseLayout;

public abstract class BaseActivity extends Activity implements
        View.OnClickListener {

    private static final String TAG = "BaseActivity";
    private static final boolean DEBUG = false;
    /**
     * Null until setView runs, so setTitleBar, setRightButtonText and onClick all depend on
     * setView having been called first.
     */
    protected BaseLayout baseView;
    /**
     * Static and reassigned by every BaseActivity constructor, so messages from any activity reach
     * the handler of the most recently constructed one, and the toast is shown through that
     * activity.
     */
    public static Handler mBaseHandler;
    /**
     * Defaults to false; onKeyDown only intercepts the back key when it is true.
     */
    private boolean mIsTop;

    //退出取消登陆
    private ExitReceiver mSignOutReceiver;

    //设置是否在栈顶
    public boolean getIsTop(){
    	return mIsTop;
    }
    
    public void setIsTop(boolean isTop){
    	mIsTop = isTop;
    }
    
    public BaseActivity() {

        // The Handler binds to the looper of the constructing thread, so handleMessage and
        // showToast run there. A non-zero what is treated as a string resource id, while what 0
        // means the text travels in the "msg" bundle entry.
        mBaseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if (msg.what != 0) {
                	showToast(msg.what);
            	} else {
            		showToast(msg.getData().get("msg").toString());
            	}
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is removed right after super.onCreate and before any content view
        // exists, since Android rejects that request once content is set; subclasses therefore
        // call setView only after this returns.
        super.onCreate(savedInstanceState);
        /*没有title*/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The null check creates and registers the receiver once per instance, and onDestroy
        // unregisters it.
        if (mSignOutReceiver == null) {
            //创建并注册用于退出登录的广播接收器
            mSignOutReceiver = new ExitReceiver(this);
            IntentFilter filter = ActivityUtil.getExitIntentFilter();
            registerReceiver(mSignOutReceiver, filter);
        }
    }

    /**
     * The id must be non-zero, because what 0 selects the text branch in the handler.
     */
    protected void handleErrorEvent(int i) {
        Message msg = mBaseHandler.obtainMessage();
        msg.what = i;
        mBaseHandler.sendMessage(msg);
    }
    
    /**
     * Sends the text through the handler, so it can be called from any thread and the toast still
     * appears on the handler's thread.
     */
    protected void handleErrorEvent(String error) {
    	Message msg = mBaseHandler.obtainMessage();
    	msg.what = 0;
    	Bundle data = new Bundle();
    	data.putString("msg", error);
    	msg.setData(data);
    	mBaseHandler.sendMessage(msg);
    }
    
    public void showToast(String text) {
        ActivityUtil.showToast(this, text, 100);
    }
    
    public void showLongToast(String text) {
        ActivityUtil.showToast(this, text, 1000);
    }

    public void showToast(int id) {
        ActivityUtil.showToast(this, getString(id), 500);
    }

    /**
     * 设置标题文字
     * @param title
     */
    protected void setTitleBar(String title) {
        baseView.tvTitle.setText(title);
    }

    
    /**
     * 设置右边按钮文字
     * @param text
     */
    public void setRightButtonText(String text) {
        baseView.ibRight.setText(text);
    }
    
    /**
     * 显示基础界面
     * @param inflatId
     */
    protected void setView(int inflatId) {
        // Replaces the whole content view with a BaseLayout wrapping the given layout. It then
        // makes this activity the click listener for the three title views, so that onClick can
        // dispatch them.
        baseView = new BaseLayout(this, inflatId);
        setContentView(baseView);
        //设置按钮点击监听对象
        baseView.ibBack.setOnClickListener(this);
        baseView.ibRight.setOnClickListener(this);
        baseView.vTitle.setOnClickListener(this);
    }
    
    /**
     * 子类处理标题菜单事件
     * @param v
     * @param leftOrRight 2表示标题被点击，0表示左边按钮被点击，1表示右边按钮被点击
     */
    protected abstract void handleTitleEvent(View v, int leftOrRight);

    @Override
    public void onClick(View v) {
        // Views are compared by identity; any other view sent to this listener is ignored.
        if (v == baseView.ibBack) {
            handleTitleEvent(v, 0);
        } else if (v == baseView.ibRight) {
            handleTitleEvent(v, 1);
        } else if (v == baseView.vTitle) {
            handleTitleEvent(v, 2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 默认为false，表示不显示系统menu
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back on a top-level screen opens the quit dialog and returns true, consuming the key.
        // Every other key, and back when not on top, goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.getIsTop()) {
            //弹出退出提示对话框
            Dialog alertDialog = DialogFactory.createQuitDialog(this);
            alertDialog.show();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the single registration made in onCreate.
        super.onDestroy();
        //注销退出广播接收器
        unregisterReceiver(mSignOutReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            }
            else {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_SQUARE) {

                }
            }
        }

    }
    
    @Override  
    public void onResume() {  
            super.onResume();  
            // Session reporting, paired with the call in onPause.
            MobclickAgent.onResume(this);//友盟统计
    }  

    @Override  
    public void onPause() {  
            super.onPause();  
            MobclickAgent.onPause(this);//友盟统计
    } 
   
}
