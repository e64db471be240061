package com.brivarex.android.jdxb.lib;

/**
 * HttpAPI reports upload progress through sent(long, long) and socket timeouts through sendFail.
 */
public interface IProgress {
    /**
     *
     * @param photoInfo 照片信息
     * @param sent 已经发送了多少
     * @param length 总长度
     */
    void sent(PhotoInfo photoInfo, long sent, long length);

    /**
     *
     * @param sent 发送的字节数
     * @param length 总共长度
     */
    void sent(long sent, long length);

    /***
     * 发送失败
     */
    boolean sendFail();

}
