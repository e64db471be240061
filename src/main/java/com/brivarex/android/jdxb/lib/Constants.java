/*
 * Shared constants: app ids, intent and broadcast keys, two request codes, and the storage
 * permission sets. The Android 10 set asks only for read access.
 */
package com.brivarex.android.jdxb.lib;

import android.Manifest;

public abstract class Constants {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String ALI_APP_ID = "YOUR_ALI_APP_ID";
    public static final String JG_NOTIFICATION = "JG_NOTIFICATION";
    public static final int REQUEST_EXTERNAL_STORAGE = 1001;//申请读/写权限
    public static final int REQUEST_MANAGE_EXTERNAL_STORAGE = 1002;//申请读/写权限
    public static final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSIONS_STORAGE_ANDROID10 = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String ACTION_NETWORKCHANGE = "action.networkchange";
    /**
     * CgiSigner.cgiBKDRHash multiplies by this value, so changing it changes every t and s it
     * produces.
     */
    public static final Integer PRODUCT_ID        = 2581;
    public static final String WX_LOGIN_CODE = "WX_LOGIN_CODE";
    public static final String WX_LOGIN_SUCCESS = "WX_LOGIN_SUCCESS";
}
