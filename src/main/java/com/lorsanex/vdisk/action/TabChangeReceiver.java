/*
 * Forwards a tab-change broadcast to the TabChanger given at construction, and passes the intent's
 * tab index extra as the tab to switch to.
 */
package com.lorsanex.vdisk.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TabChangeReceiver extends BroadcastReceiver {

    private final TabChanger tabChanger ;

    public TabChangeReceiver(TabChanger tabChanger){
        this.tabChanger = tabChanger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.pingcl.constant.action.CHANGE_TAB".equals(action)){
            // If the tab_index extra is missing, the index falls back to 0.
            int tab_index = intent.getIntExtra("tab_index",0);
            tabChanger.changeTab(tab_index);
        }
    }

}
