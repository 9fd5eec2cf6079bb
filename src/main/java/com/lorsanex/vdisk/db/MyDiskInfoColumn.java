/*
 * Holds the column names, content URI, MIME types, match codes and cursor indexes for the
 * sharedisk data under the mydisk authority. Its names mirror FriendsDiskInfoColumn except that
 * USERNAME is missing, so from STATUS onward each index is one lower: STATUS_COLUMN is 11 here but
 * 12 there. The *_COLUMN values are positions in this PROJECTION, so they are only right for a
 * cursor queried with it.
 */
package com.lorsanex.vdisk.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 
 * 同名途径表常量
 * 
 */
public class MyDiskInfoColumn implements BaseColumns {

    /*** 协议 ***/
    public static final String SCHEME = "content://";
    /*** 路径 ***/
    public static final String PATH = "sharedisk";
    /*** 授权 ***/
    public static final String AUTHORITY = "com.lorsanex.vdisk.mydisk.provider";
    // 文件ID
    public static final String FILE_ID = "FILE_ID";
    // 文件夹或文件 : 0文件 1为文件夹
    public static final String TYPE = "TYPE";
    // 上层ID
    public static final String PARENTID = "PARENTID";
    // 公网访问URL
    public static final String PUBLIC_URL = "PUBLIC_URL";
    // 创建日期
    public static final String CREAGE_TIME = "CREAGE_TIME";
    // 文件大小
    public static final String FILE_SIZE = "FILE_SIZE";
    // 文件类型
    public static final String FILE_TYPE = "FILE_TYPE";
    // 文件名称
    public static final String FILE_NAME = "FILE_NAME";
    // 访问密码
    public static final String ACCESS_PSW = "ACCESS_PSW";
    // 文件夹层级
    public static final String FOLDER_LEVEL = "FOLDER_LEVEL";
    // 是否第一级存储目录，存储图片、语音、视频、文档、书籍
    public static final String STOREFILE = "STOREFILE";
    // 状态
    public static final String STATUS = "STATUS";
    // 朋友名 发送用
    public static final String FRIENDNAME = "FRIENDNAME";
    /** 查询URI */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH);
    /** 返回全部字段 */
    public static final String[] PROJECTION = new String[] {FILE_ID, TYPE, PARENTID, CREAGE_TIME, PUBLIC_URL,
            FILE_TYPE, FILE_SIZE, FILE_NAME, ACCESS_PSW, FOLDER_LEVEL, STOREFILE, STATUS, FRIENDNAME };

    /**
     * These are the MIME types for a list URI and a single-item URI under this authority.
     */
    public static final String CONTENT_LIST = "vnd.android.cursor.dir/" + AUTHORITY;
    public static final String CONTENT_ITEM = "vnd.android.cursor.item/" + AUTHORITY;
    /**
     * Code 2 marks an item URI and 1 a list URI. The values are the same as
     * FriendsDiskInfoColumn's codes.
     */
    public static final int CODE_ITEM_DATA = 2;
    public static final int CODE_LIST_DATA = 1;

    /** 列下标 */
    public static final int FILE_ID_COLUMN = 0;
    /**
     * Each value is the position of that name in PROJECTION. For example, FRIENDNAME is the
     * thirteenth entry, so FRIENDNAME_COLUMN is 12.
     */
    public static final int TYPE_COLUMN = 1;
    public static final int PARENTID_COLUMN = 2;
    public static final int CREAGE_TIME_COLUMN = 3;
    public static final int PUBLIC_URL_COLUMN = 4;
    public static final int FILE_TYPE_COLUMN = 5;
    public static final int FILE_SIZE_COLUMN = 6;
    public static final int FILE_NAME_COLUMN = 7;
    public static final int ACCESS_PSW_COLUMN = 8;
    public static final int FOLDER_LEVEL_COLUMN = 9;
    public static final int STOREFILE_COLUMN = 10;
    public static final int STATUS_COLUMN = 11;
    public static final int FRIENDNAME_COLUMN = 12;
}
