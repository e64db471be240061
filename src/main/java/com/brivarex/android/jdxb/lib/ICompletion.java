package com.brivarex.android.jdxb.lib;

/***
 * 网络IO完成
 *
 */
public interface ICompletion{

    /**
     * @param code HttpURLConnection的相应代码，200=Ok.
     * @param info PhotoInfo照片信息
     * @param sent 已经上传的信息
     * @param length 总共需要上传的信息
     */
    void done(int code, PhotoInfo info, long sent, long length);


}
