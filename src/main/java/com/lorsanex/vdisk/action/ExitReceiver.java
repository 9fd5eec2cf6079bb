/*
 * Closes the activity passed to the constructor when a broadcast with the logged-out action or the
 * finish action arrives, and ignores every other action.
 */
package com.lorsanex.vdisk.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExitReceiver extends BroadcastReceiver {

    private final Activity activity ;

    public ExitReceiver(Activity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.lorsanex.vdisk.action.LOGGED_OUT".equals(action)){
            activity.finish();
        }
        // Both checks call finish, so the two actions have the same effect here.
        if("com.lorsanex.vdisk.action.FINISH".equals(action)){
            activity.finish();
        }
    }
}
