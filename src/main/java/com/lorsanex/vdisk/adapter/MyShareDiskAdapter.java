/*
 * Binds the entries of a share-disk listing into list rows, with separate row layouts for files
 * and folders, and drives the per-row actions. For files it also trims the creation time, formats
 * the size, and shows either a downloaded thumbnail or a type icon. Clicking a row's checkbox or
 * expand button stores that entry in mSelectInfo. The expand button also records the row type in
 * fileType and opens a popup menu whose buttons run delete, rename, share or download on the
 * stored entry. Each action ends in a call to the hosting MyShareDiskActivity, which the Context
 * must be.
 */
package com.lorsanex.vdisk.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsanex.vdisk.MyShareDiskActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.action.EditTextWatcherListener;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.util.ActivityUtil;
import com.lorsanex.vdisk.util.ImageDownloader;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.view.ItemPopWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries come from the inherited list field. Every row handler indexes it with the position bound
 * in getView.
 */
public class MyShareDiskAdapter extends BaseObservableListAdapter<DiskMessage> {
    // 定义文件和文件夹
    private static final int TYPE_FILE = 0;

    /**
     * Row view type codes. getItemViewType returns only 0 or 1, and both must stay below the count
     * that getViewTypeCount reports.
     */
    private static final int TYPE_FOLDER = 1;

    // 总数
    private static final int TYPE_MAX_COUNT = TYPE_FOLDER + 1;

    private static final String TAG = "MyShareDiskAdapter";

    private static final boolean DEBUG = false;

    private final Context mContext;

    private final LayoutInflater mInflater;
    
    /**
     * Shared by the row buttons, the popup and the dialogs. The delete, rename and download
     * actions act on the row whose button was clicked last.
     */
    private DiskMessage mSelectInfo;  
    /**
     * The popup currently shown, kept so that opening another one dismisses it first and this
     * adapter has at most one popup on screen.
     */
    private MyPopWindow myPopWindow;
    /**
     * Row view type of the entry whose expand button was clicked last. deleteAction uses it to
     * choose between the file and folder delete calls, and shareAction runs only when it is
     * TYPE_FOLDER. A checkbox click does not update it.
     */
    private int fileType;
    private int days;
    
    /**
     * Stays null when its construction throws in the constructor, and getView then skips thumbnail
     * loading.
     */
    private ImageDownloader imageDownloader = null;
    /**
     * Preferences helper that getView reads for the "thumb" switch.
     */
    private SharedPreferencesUtil util = null;

    public MyShareDiskAdapter(Context c) {
        super(c);
        mContext = c;
        // A failure to create the downloader is swallowed, so the adapter still works, only
        // without thumbnails.
        try{
            imageDownloader = new ImageDownloader(mContext);
        }catch(Exception e){
            imageDownloader = null;
        }
        mInflater = LayoutInflater.from(c);
        util = new SharedPreferencesUtil(c);
    }

    /**
     * Folders map to TYPE_FOLDER and everything else to TYPE_FILE. The list view therefore
     * recycles a row only into a row of the same kind, so the holder fields set for that layout
     * are present.
     */
    @Override
    public int getItemViewType(int position) {
        DiskMessage info = list.get(position);
        return info.isFolder() ? TYPE_FOLDER : TYPE_FILE;
    }

    /**
     * Reports two types, 0 and 1. The list view needs every value from getItemViewType to be
     * smaller than this.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Inflates a layout and creates a holder only when no recycled view is given; otherwise it
     * reuses the holder stored as the view's tag. It then fills the row from the entry and
     * attaches new click listeners on every call, because a recycled view may now show a different
     * position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_FILE:
                    convertView = mInflater
                            .inflate(R.layout.disk_listfile_item, null);

                    holder.ivFileIco = (ImageView) convertView
                            .findViewById(R.id.file_ico);
                    holder.tvFileName = (TextView) convertView
                            .findViewById(R.id.file_name);
                    holder.tvFileTime = (TextView) convertView
                            .findViewById(R.id.file_time);
                    holder.tvFileSize = (TextView) convertView
                            .findViewById(R.id.file_size);
                    holder.ivExpand = (ImageView) convertView
                            .findViewById(R.id.btn_file_expand);
                    holder.vPublic = convertView
                            .findViewById(R.id.file_ico_public);
                    holder.cbSelect = (ImageView) convertView
                            .findViewById(R.id.file_checkbox);

                    break;
                case TYPE_FOLDER:
                    convertView = mInflater.inflate(
                            R.layout.disk_listfolder_item, null);

                    holder.ivFileIco = (ImageView) convertView
                            .findViewById(R.id.file_ico);
                    holder.tvFileName = (TextView) convertView
                            .findViewById(R.id.file_name);
                    holder.ivExpand = (ImageView) convertView
                            .findViewById(R.id.btn_file_expand);
                    holder.vPublic = convertView
                            .findViewById(R.id.file_ico_public);
                    holder.cbSelect = (ImageView) convertView
                            .findViewById(R.id.file_checkbox);

                    break;
            }

            // The holder is stored on the view so that the else branch below can skip the
            // findViewById lookups when the view is reused.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry leaves whatever text and icons the recycled view had, and the listeners
        // below are still attached.
        DiskMessage info = list.get(position);
        if (info != null) {

            String name = info.getFileName();

            holder.tvFileName.setText(name);
            // The public marker is hidden only for status 30 and is shown for every other status.
            if (info.getStatus() == 30) {
                holder.vPublic.setVisibility(View.GONE);
            } else {
                holder.vPublic.setVisibility(View.VISIBLE);
            }

            // Time, size and icon are filled only for files, because the folder holder has no time
            // or size views. A thumbnail is requested when the "thumb" preference is on (default
            // true) and the lowercased type is jpg, jpeg, png, bmp or gif. Its URL is built from
            // the file ID, the creation time, the fixed argument "1" and the lowercased type. Any
            // other type gets its icon from ActivityUtil.loadFileType.
            if (!info.isFolder()) {
                // 获取文件时间
                String timeString = info.getCreateTime();
                // Drops everything from the last colon onward, so a string ending in 10:15:30 is
                // shown ending in 10:15.
                String time = timeString.substring(0,
                        timeString.lastIndexOf(":"));

                holder.tvFileTime.setText(time);
                // 获取文件size
                long size;
                // The size arrives as a string. If it does not parse, the size text is emptied.
                try {
                    size = Long.valueOf(info.getFileSize());
                    holder.tvFileSize.setText(StringUtil.formatSize(size));
                } catch (NumberFormatException e) {
                    // 大小无法解析时不显示
                    holder.tvFileSize.setText("");
                }

                // 这里需要判断是否显示缩略图
                if (util.isActive("thumb", true)
                        && (info.getFileType().toLowerCase().equals("jpg")
                                || info.getFileType().toLowerCase()
                                        .equals("jpeg")
                                || info.getFileType().toLowerCase()
                                        .equals("png")
                                || info.getFileType().toLowerCase()
                                        .equals("bmp") || info.getFileType()
                                .toLowerCase().equals("gif"))) {
                    // 获取文件thumbnailPic
                    String thumbnailPic = QuareManager.getDiskThumbUrl(
                            String.valueOf(info.getFileID()),
                            info.getCreateTime(), "1", info.getFileType()
                                    .toLowerCase());
                    
                    // With no downloader the icon is not set here, so the row keeps whatever image
                    // its view already had.
                    if(imageDownloader!=null)
                        imageDownloader.download(thumbnailPic, holder.ivFileIco,
                                R.drawable.file_img_defalut);
                } else {
                    // 获取文件燃类型
                    holder.ivFileIco.setImageResource(ActivityUtil
                            .loadFileType(info.getFileType()));
                }
            }
        }

        // Selecting a row stores its entry for the menus, then asks the activity to mark it and
        // switch to select mode, in that order.
        holder.cbSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Reads the entry at click time, so the menus act on the row that was clicked.
            	mSelectInfo = list.get(position);
                ((MyShareDiskActivity) mContext).changeToSelect(mSelectInfo,
                        position);
                ((MyShareDiskActivity) mContext)
                        .changeMode(MyShareDiskActivity.MODE.SELECT);
            }
        });

        holder.ivExpand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Stores the clicked entry and its row type, then shows the file or folder menu
            	// centred across the screen width.
            	mSelectInfo = list.get(position);
                WindowManager wm = (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
                // The screen width in pixels, used only for horizontal centring.
                final int width = wm.getDefaultDisplay().getWidth();
                fileType = getItemViewType(position);
                int layoutId = fileType == TYPE_FOLDER ? R.layout.disk_pop_folder_menu
                        : R.layout.disk_pop_file_menu;

                if (myPopWindow != null) {
                    myPopWindow.dismiss();
                }

                // The folder menu layout is inflated only to measure its width. measure(0, 0)
                // passes UNSPECIFIED specs, so the result is the view's natural width. This copy
                // is not the one that gets shown.
                View view = mInflater.inflate(
                        R.layout.disk_pop_folder_menu,
                        null);
                view.measure(0, 0);
                int pop_width = view.getMeasuredWidth();

                // The popup is anchored to the clicked expand button and inflates the chosen
                // layout itself.
                myPopWindow = new MyPopWindow(v, layoutId);

                // Centres the popup horizontally: with width 720 and pop_width 400, the x offset
                // is (720 - 400) / 2 = 160. The y offset is 0.
                myPopWindow.showLikeQuickAction((width - pop_width) / 2,
                        0);
            }
        });
        return convertView;
    }

    /**
     * Popup menu for one row. Its buttons act on mSelectInfo and fileType as set by the expand
     * click.
     */
    private class MyPopWindow extends ItemPopWindow {

        public MyPopWindow(View anchor, int layoutId) {
            super(anchor, layoutId, 0);
        }

        /**
         * The base handler runs first. The clicked view is then cast to Button, so every clickable
         * item in both menu layouts must be a Button. The id picks the action: iv_delete deletes,
         * iv_modify renames, iv_public runs shareAction and iv_share calls serviceDownload. Any
         * other id does nothing here.
         */
        @Override
        public void onClick(View v) {
            super.onClick(v);
            Button btn = (Button) v;
            if(btn.getId() == R.id.iv_delete){
            	deleteAction();
            }else if(btn.getId() == R.id.iv_modify){
            	modifyAction();
            }else if(btn.getId() == R.id.iv_public){
            	shareAction();
            }
            else if(btn.getId()== R.id.iv_share){
            	((MyShareDiskActivity) mContext).serviceDownload(mSelectInfo);
            }
            
        }

    }
    
    /**
     * Asks for confirmation and, on OK, deletes only the stored entry. The ID is read when OK is
     * pressed, so clicking another row before then changes the target.
     */
    public void deleteAction(){
        Dialog dg = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.file_delete_tip))
                .setIcon(
                        android.R.drawable.ic_dialog_info)
                .setMessage(
                        mContext.getString(R.string.file_delete_tip_content))
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {

                                // 添加到删除列表
                                List<Integer> idList = new ArrayList<Integer>();
                                // The activity's delete calls take a list, which here holds a
                                // single ID.
                                idList.add(Integer.valueOf(mSelectInfo
                                        .getFileID()));

                                // The call is chosen by fileType, the row type at the last expand
                                // click.
                                if (fileType == TYPE_FILE) {
                                    ((MyShareDiskActivity) mContext)
                                            .deleteFileInfo(idList);
                                } else {
                                    ((MyShareDiskActivity) mContext)
                                            .deleteDiskInfo(idList);
                                }

                            }
                        }).setNegativeButton("取消", null)
                .create();
        dg.show();
    }
    /**
     * Handles folders only, by asking the activity for the friend list for the stored folder. For
     * a file nothing happens.
     */
    public void shareAction(){
    	if (fileType == TYPE_FOLDER) {
        	((MyShareDiskActivity) mContext).getFriendList(mSelectInfo);
        }
    }
    /**
     * Opens a rename dialog prefilled with the stored entry's name. On OK it builds a new
     * DiskMessage that copies every field shown from the stored entry, replaces only the name, and
     * passes it to modifyFile. The stored entry itself is not changed here.
     */
    public void modifyAction(){
    	final EditText etName = new EditText(mContext);
        // 进入输入等待状态
        if (!mSelectInfo.isFolder()) {
            // For a file, the extension is hidden while editing when the text after the last dot,
            // lowercased, equals the file type. Only that text is lowercased, so a type containing
            // capitals never matches. For example, "Photo.JPG" with type "jpg" gives end "jpg", so
            // "Photo" is shown.
            String newName = mSelectInfo
                    .getFileName();
            String type = mSelectInfo.getFileType();

            // With no dot, lastIndexOf gives -1 and the start index becomes 0, so end is the whole
            // name lowercased. A name equal to the type, such as "pdf" with type "pdf", is kept
            // whole by the second test below.
            String end = newName.substring(
                    newName.lastIndexOf(".") + 1,
                    newName.length()).toLowerCase();

            // 后缀名放在文件中
            final boolean cut = end.equals(type) && !newName.equals(type);
            if (cut) {
                newName = newName.substring(0,
                        newName.lastIndexOf("."));
            }

            etName.setText(newName);
            etName.addTextChangedListener(new EditTextWatcherListener(
                    etName));
            Dialog dg = new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.file_rename_tip))
                    .setIcon(
                            android.R.drawable.ic_dialog_info)
                    .setView(etName)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // The trimmed text is used as typed. When the extension was
                                    // cut, "." and the stored type are appended below.
                                    String filename = etName.getText()
                                            .toString().trim();

                                    DiskMessage info = new DiskMessage();
                                    info.setFolderLevel(mSelectInfo
                                            .getFolderLevel());
                                    info.setFileID(mSelectInfo
                                            .getFileID());
                                    info.setIsFolder(mSelectInfo
                                            .isFolder());
                                    info.setParentID(mSelectInfo
                                            .getParentID());
                                    info.setCreateTime(mSelectInfo
                                            .getCreateTime());
                                    info.setPublicUrl(mSelectInfo
                                            .getPublicUrl());
                                    info.setFileType(mSelectInfo
                                            .getFileType());
                                    info.setFileSize(mSelectInfo
                                            .getFileSize());
                                    // A name whose extension was not cut is kept as typed.
                                    // Otherwise "." and the type are added back: "Report" with
                                    // type "pdf" becomes "Report.pdf".
                                    if (!cut) {
                                        info.setFileName(filename);
                                    } else {
                                        info.setFileName(filename
                                                + "."
                                                + mSelectInfo
                                                        .getFileType());
                                    }
                                    info.setAccessPwd(mSelectInfo
                                            .getAccessPwd());
                                    info.setStoreFile(mSelectInfo
                                            .getStoreFile());
                                    info.setStatus(mSelectInfo
                                            .getStatus());
                                    info.setFriendNames(mSelectInfo
                                            .getFriendNames());
                                    info.setUserName(mSelectInfo
                                            .getUserName());

                                    ((MyShareDiskActivity) mContext)
                                            .modifyFile(info);
                                }
                            }).setNegativeButton("取消", null)
                    .create();
            dg.show();
        } else {
            // Folders are renamed with their full name and no extension handling.
            etName.setText(mSelectInfo.getFileName());
            etName.addTextChangedListener(new EditTextWatcherListener(
                    etName));
            Dialog dg = new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.file_rename_tip))
                    .setIcon(
                            android.R.drawable.ic_dialog_info)
                    .setView(etName)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    String foldername = etName.getText()
                                            .toString().trim();

                                    DiskMessage info = new DiskMessage();
                                    info.setFolderLevel(mSelectInfo
                                            .getFolderLevel());
                                    info.setFileID(mSelectInfo
                                            .getFileID());
                                    info.setIsFolder(mSelectInfo
                                            .isFolder());
                                    info.setParentID(mSelectInfo
                                            .getParentID());
                                    info.setCreateTime(mSelectInfo
                                            .getCreateTime());
                                    info.setPublicUrl(mSelectInfo
                                            .getPublicUrl());
                                    info.setFileType(mSelectInfo
                                            .getFileType());
                                    info.setFileSize(mSelectInfo
                                            .getFileSize());

                                    info.setFileName(foldername);
                                    info.setAccessPwd(mSelectInfo
                                            .getAccessPwd());
                                    info.setStoreFile(mSelectInfo
                                            .getStoreFile());
                                    info.setStatus(mSelectInfo
                                            .getStatus());
                                    info.setFriendNames(mSelectInfo
                                            .getFriendNames());
                                    info.setUserName(mSelectInfo
                                            .getUserName());

                                    ((MyShareDiskActivity) mContext)
                                            .modifyFile(info);
                                }
                            }).setNegativeButton("取消", null)
                    .create();
            dg.show();
        }
    }

    /**
     * View references for one row, stored as the row's tag. Folder rows never set tvFileTime or
     * tvFileSize, and getView reads those only for files.
     */
    class ViewHolder {
        public ImageView ivFileIco;

        public TextView tvFileName;

        public TextView tvFileTime;

        public TextView tvFileSize;

        public ImageView ivExpand;

        public View vPublic;

        public ImageView cbSelect;
    }
}
