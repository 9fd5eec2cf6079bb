/*
 * Turns upload and download result broadcasts into a short toast that names the file and the
 * outcome. Each broadcast reads the stored username through SharedPreferencesUtil. The toast
 * appears only when the intent's username extra equals that stored name, so transfers of other
 * accounts stay silent. The message is the name extra followed directly by a fixed status text
 * chosen from the action.
 */
package com.lorsanex.vdisk.action;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

public class TransferReceiver extends BroadcastReceiver {

    ContentResolver resolver;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferencesUtil util = new SharedPreferencesUtil(context);
        String user = util.readString("username");
        // Only five actions pass this gate: upload fail, upload complete, download fail, download
        // complete and download password error.
        if("com.lorsanex.vdisk.action.upload.fail".equals(action) ||
                "com.lorsanex.vdisk.action.upload.complete".equals(action) ||
                "com.lorsanex.vdisk.action.download.fail".equals(action) ||
                "com.lorsanex.vdisk.action.download.complete".equals(action) ||
                "com.lorsanex.vdisk.action.download.pwderror".equals(action)){
            String fileName = intent.getStringExtra("name");
            String content = "";
            if("com.lorsanex.vdisk.action.upload.start".equals(action)){
                content = "上传开始";
            }else if("com.lorsanex.vdisk.action.upload.complete".equals(action)){
                content = "上传完成";
            }else if("com.lorsanex.vdisk.action.upload.fail".equals(action)){
                String errmsg = intent.getStringExtra("errmsg");
                // When StringUtil.isEmpty reports errmsg as not empty, the reason is appended
                // after a comma.
                if(!StringUtil.isEmpty(errmsg)){
                    content = "上传失败,"+errmsg;
                }else{
                    content = "上传失败";
                }
            }else if("com.lorsanex.vdisk.action.download.start".equals(action)){
                content = "下载开始";
            }else if("com.lorsanex.vdisk.action.download.complete".equals(action)){
                content = "下载完成";
            }else if("com.lorsanex.vdisk.action.download.fail".equals(action)){
                content = "下载失败";
            }else if("com.lorsanex.vdisk.action.download.pwderror".equals(action)){
                content = "下载密码错误";
            }else if("com.lorsanex.vdisk.action.download.pause".equals(action)){
                content = "暂停";
            }
            String name = intent.getStringExtra("username");
            // If either name is null, no toast is shown. For example, a completed upload of a.txt
            // by the stored user shows a.txt followed by the completion text, with no separator.
            if(name!=null && user!=null){
                if(name.equals(user)){
                    ActivityUtil.showToast(context, fileName + content, Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
