/*
 * Launch screen that plays a 2000 ms fade on the logo and then decides where the user goes. While
 * the fade runs it creates a download folder for the stored account. When the fade ends it loads
 * the transfer queue through the App's transfer service and, if the network is up, logs in with
 * either an account passed in the intent or a stored one. A successful login saves limits from the
 * server reply into preferences and fetches file info before opening the main screen. With no
 * network the main screen opens at once, and every login failure opens the login-or-register
 * screen.
 */
package com.lorsanex.vdisk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.mobclick.android.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.exception.NoSdException;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.LoginMessage;
import com.lorsanex.vdisk.model.UserInfo;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class SplashActivity extends BaseActivity {

    static final String TAG = "SplashActivity";

    private static final boolean DEBUG = false;

    private Context mContext;

    /**
     * Set only after a successful login, from InfoHelper.getUserListInfo; null there means no
     * saved user list exists yet.
     */
    List<UserInfo> list = null;

    /**
     * Account handed over by the starting intent under "key_login"; when it is non-empty it is
     * used instead of the stored account.
     */
    private String tempAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        MobclickAgent.onError(mContext);
        UMFeedbackService.enableNewReplyNotification(this,
                NotificationType.NotificationBar);
        setContentView(R.layout.splash);
        App app = (App) getApplicationContext();
        app.setProxy();
        tempAccount = getIntent().getStringExtra("key_login");
        View logo = findViewById(R.id.flSplash);
        // The fade from 0.95 to 1.0 alpha is barely visible; its 2000 ms length acts as the splash
        // delay, because all navigation starts from the listener's onAnimationEnd.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.95f, 1.0f);
        alphaAnimation.setDuration(2000);
        logo.startAnimation(alphaAnimation);

        // 创建存放账号下载文件夹
        try {
            // Called so that a missing SD card throws NoSdException and skips the folder creation;
            // the folder is LOCALPATH plus the stored username, and mkdirs does nothing if it
            // already exists.
            FileUtil.getSdCardPath();
            SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(
                    mContext);
            File file = new File(AppSetting.LOCALPATH +
                    preferencesUtil.readString("username") + "/");
            file.mkdirs();
        } catch (NoSdException e1) {

        }

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The queue load starts before the network check, so it runs on every path,
                // including offline.
                FirstGetQueueInfoTask getQueueInfoTask = new FirstGetQueueInfoTask();
                getQueueInfoTask.execute();

                if (!ActivityUtil.isNetworkConnected(mContext)) {
                    showToast("网络连接失败");
                    // With no connection the main screen opens directly, without logging in.
                    startNextActivity(2);
                } else {
                    if (tempAccount != null && tempAccount.length() > 0) {
                        LoginTask loginTask = new LoginTask();
                        loginTask.execute(tempAccount);

                    } else {
                        SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(
                                mContext);
                        String account = preferencesUtil.readString("account");
                        boolean autologin = preferencesUtil.isActive(
                                "autologin", true);
                        // The stored account is used only when the autologin preference is on and
                        // the account is not empty; otherwise the user chooses on the
                        // login-or-register screen.
                        if (autologin && !account.equals("")) {
                            LoginTask loginTask = new LoginTask();
                            loginTask.execute(account);
                        } else {
                            try {
                                startNextActivity(1);
                            } catch (Exception ex) {
                            }
                        }

                    }
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void handleTitleEvent(View v, int leftOrRight) {
    }

    /**
     * Code 1 opens LoginorRegisterActivity and any other value opens MainActivity; finish()
     * removes the splash, so Back does not return to it.
     */
    private void startNextActivity(int activityCode) {
        Intent newIntent = new Intent();
        if (activityCode == 1) {
            newIntent.setClass(this, LoginorRegisterActivity.class);
        } else {
            newIntent.setClass(this, MainActivity.class);
        }
        startActivity(newIntent);
        finish();
    }

    /**
     * 首次获取文件信息，完成后进入主界面
     */
    private class FirstGetFileInfoTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... parm) {
            App app = (App) mContext.getApplicationContext();
            ITransferService mTransferService = app.getTransferService();
            try {
                // Runs on a background thread; a RemoteException is printed and ignored, so
                // onPostExecute still opens the main screen.
                mTransferService.firstGetFileInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void parm) {
            startNextActivity(2);
        }

    }

    /**
     * 获取上传下载队列
     */
    private class FirstGetQueueInfoTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... parm) {
            App app = (App) mContext.getApplicationContext();
            ITransferService mTransferService = app.getTransferService();
            try {
                // Failures are only printed, and onPostExecute does nothing, so no screen waits on
                // this task.
                mTransferService.getQueueListFromDb();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void parm) {

        }

    }

    
    /**
     * 登录异步
     */
    class LoginTask extends AsyncTask<String, Void, LoginMessage> {

        /**
         * Remembered so that onPostExecute can save the account that actually logged in.
         */
        String account = "";

        /**
         * Each exception field records which network failure ended doInBackground, and
         * onPostExecute chooses its message from them.
         */
        RedirectsException redirectsException;

        ConnectTimeoutException connectTimeoutException;

        SocketException socketException;

        UnknownHostException unknownHostException;

        SocketTimeoutException socketTimeoutException;

        @Override
        protected LoginMessage doInBackground(String... params) {
            App app = (App) mContext.getApplicationContext();
            QuareManager mQuareManager = app.getQuareManager();
            account = params[0];
            try {
                // Any exception makes the method return null; the specific types are kept in the
                // fields above, while any other exception is only printed and ends in the
                // server-error branch.
                return mQuareManager.vdiskLogin(params[0]);
            } catch (ConnectTimeoutException e) {
                connectTimeoutException = e;
            } catch (SocketTimeoutException e) {
                socketTimeoutException = e;
            } catch (RedirectsException e) {
                redirectsException = e;
            } catch (SocketException e) {
                socketException = e;
            } catch (UnknownHostException e) {
                unknownHostException = e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(LoginMessage loginMessage) {
            if (loginMessage != null) {
                // Code "1" means success; any other code shows the server's message and opens the
                // login-or-register screen.
                if (loginMessage.getCode().equals("1")) {
                    InfoHelper.clearNotepadInfo(mContext);
                    // The main screen opens from this task's onPostExecute, which runs later on
                    // the UI thread, so the preference writes below finish before it.
                    FirstGetFileInfoTask getFileInfoTask = new FirstGetFileInfoTask();
                    getFileInfoTask.execute();
                    SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(
                            mContext);
                    preferencesUtil.saveString("maxfilesize",
                            loginMessage.getMaxFileSize());
                    preferencesUtil.saveString("maxfilecount",
                            loginMessage.getMaxFileCount());
                    preferencesUtil.saveString("cameraid",
                            loginMessage.getCameraId());
                    preferencesUtil.saveString("videoid",
                            loginMessage.getVideoId());
                    preferencesUtil.saveString("account", account);

                    list = InfoHelper.getUserListInfo(mContext);

                    // With no saved user list, a first entry is created from the stored username
                    // and password, with password remembering on and the current time as its
                    // creation time.
                    if (list == null) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUsername(preferencesUtil
                                .readString("username"));
                        userInfo.setPassword(preferencesUtil
                                .readString("password"));
                        userInfo.setRemPsw(true);
                        userInfo.setCreateTime(StringUtil.getCurrentTime());
                        InfoHelper.addUserInfo(mContext, userInfo);

                    }

                } else {
                	
                    showToast(loginMessage.getMessage());
                    startNextActivity(1);
                }

            } else {
                // A socket timeout gets a hint to turn off the proxy; other network failures get a
                // hint to set one; any other failure is a server error. Each then opens the
                // login-or-register screen.
                if (socketTimeoutException != null) {
                    showLongToast("网络连接失败，请关闭代理");
                    startNextActivity(1);
                } else if (socketException == null && unknownHostException == null
                        && redirectsException == null
                        && connectTimeoutException == null) {
                    showLongToast("服务器错误");
                    startNextActivity(1);
                } else {
                    showLongToast("网络连接失败，如果需要代理上网，请设置代理");
                    startNextActivity(1);
                }
            }

        }

    }

   

}
