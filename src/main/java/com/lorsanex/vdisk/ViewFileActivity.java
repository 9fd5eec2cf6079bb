/*
 * Shows a local text file in a CustomTxtView, decoded with the charset that FileUtil.get_charset
 * detects. The options menu can open the file in another app, or re-decode it as UTF-8, GB2312 or
 * GBK through a list dialog whose item order matches DialogListener's cases. The right title
 * button shares the file using fileId and the text view.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorsanex.vdisk.util.FileUtil;
import com.lorsanex.vdisk.util.ShareFileUtil;
import com.lorsanex.vdisk.view.CustomTxtView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ViewFileActivity extends BaseActivity implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private CustomTxtView tvMain;

    private AlertDialog.Builder dialog;

    private String type;

    /**
     * Static, so the detected charset is shared by all instances of this activity.
     */
    private static String defaultCode;

    private int from;

    private int fileId;

    private String fileName;

    private static final String TAG = "ViewFileActivity";

    private static final String gb = "GB2312";

    private static final String utf8 = "UTF-8";

    private static final String gbk = "GBK";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.readbook);
        Bundle bundle = getIntent().getExtras();
        fileName = bundle.getString("fileName");
        from = bundle.getInt("from");

        if (from == 1) {
            String temp = String.valueOf(bundle.getInt("fileid"));
            // With from set to 1 the last three decimal digits are dropped: 123456 becomes "123"
            // and then 123. An id of three digits or fewer leaves nothing to parse, and this line
            // throws.
            fileId = Integer.valueOf(temp.substring(0, temp.length() - 3));
        } else {
            fileId = bundle.getInt("fileid");
        }
        baseView.ibRight.setVisibility(View.VISIBLE);
        baseView.ibRight
                .setBackgroundResource(R.drawable.disk_public_selector);
        // For "/sd/a/note.txt", name is "note.txt" and type is "txt"; a name with no dot makes
        // type the whole name.
        String name = fileName.substring(fileName.lastIndexOf("/") + 1);
        type = name.substring(name.lastIndexOf(".") + 1);
        setTitleBar(name);
        baseView.ibBack.setVisibility(View.VISIBLE);
        try {
            // If detection or reading throws, refreshGUI is skipped and tvMain stays null.
            defaultCode = FileUtil.get_charset(new File(fileName));
            refreshGUI(defaultCode);
        } catch (Exception ex) {
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open:
                FileUtil.openFile(this, fileName, type);
                break;

            case R.id.complier:
                showDialog(1);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

   

    private void refreshGUI(String code) {
        tvMain = (CustomTxtView) findViewById(R.id.viewtxt_main_view);
        String fileContent = getStringFromFile(code);
        tvMain.setText(fileContent);
    }

    /**
     * Returns the text with a newline after each line, or null if anything throws; a missing file
     * makes the FileInputStream constructor throw, so the exists check is reached only for files
     * that opened.
     */
    public String getStringFromFile(String code) {
        BufferedReader in = null;
        try {
            StringBuffer sBuffer = new StringBuffer();
            FileInputStream fInputStream = new FileInputStream(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(
                    fInputStream, code);
            in = new BufferedReader(inputStreamReader);
            if (new File(fileName).exists()) {
                // Reading stops as soon as ready() reports no buffered input.
                while (in.ready()) {
                    sBuffer.append(in.readLine() + "\n");
                }
                in.close();
                return sBuffer.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null) in.close();
            } catch (Exception e1) {
            }
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void handleTitleEvent(View v, int leftOrRight) {
        if (leftOrRight == 0) {
            finish();
        }
        if (leftOrRight == 1) {
            ShareFileUtil shareFileUtil = new ShareFileUtil();
            shareFileUtil.shareFileInfo(this, fileId, tvMain);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) { 
        if (1 == id) { 
            CharSequence[] array = {
                    getString(R.string.code_utf8),
                    getString(R.string.code_gb2312),
                    getString(R.string.code_gbk),
                    getString(R.string.cancel)};

                // The builder is made once and reused, so later calls create a new dialog from the
                // same items and listener.
                if (dialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    DialogListener listener = new DialogListener();
                    builder.setItems(array, listener); 
                    dialog = builder;
                }
            }
            return dialog.create();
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

    class DialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the item index: 0 to 2 re-read the file in that charset, and 3 closes the
            // dialog.
            switch (which) {
                case 0:
                    refreshGUI(utf8);
                    break;
                case 1:
                    refreshGUI(gb);
                    break;
                case 2:
                    refreshGUI(gbk);
                    break;

                case 3:
                    dialog.cancel();
                    break;

            }
        }
    }

}
