package com.brivarex.android.jdxb.lib;

/**
 * Contract for a remote file store that albums are uploaded to. Every operation documents the
 * IProgress it takes as the channel for all error messages, and test is documented as initialising
 * the instance.
 */
public interface IFileAPI {

    /***
     * 版本
     * @return 版本
     */
    int getVersion();

    /**
     * 测试并初始化一个FileAPI接口
     * @param listener 传入IProgress，接收返回消息。如果有，所有报错
     * 信息通过该接口返回。
     * @return true成功。false失败。
     */
    boolean test(IProgress listener);
    boolean tested();


    /**
     * 根据AlbumSet开始上传
     * @param album  要上传的内容
     * @param listener 传入IProgress接口，用来接收广播消息。
     * @return 上传结果
     */
    int upload(AlbumSet album, String[] indexMap, IProgress listener);



    /**
     * 过滤AlbumSet
     * @param album  需要过滤的AlbumSet
     * @return 过滤好的内容。
     */
    AlbumSet filter(AlbumSet album, IProgress listener);

    /**
     * 获得当前使用的通讯云根目录
     * @param listener 传入IProgress，接收返回消息。如果有，所有报错
     *                 信息通过该接口返回。
     * @return 返回当前使用的通讯云根目录
     */
    public String getRootDIr(IProgress listener);

    /**
     * 设置通讯云的根目录
     * @param listener 传入IProgress，接收返回消息。如果有，所有报错
     *                 信息通过该接口返回。
     * @return true ，设置成功... false，设置失败！
     */
    public boolean setRootDir(String rootDir, IProgress listener);

    /**
     * 获取通讯云远程目录
     * @param listener 传入IProgress，接收返回消息。如果有，所有报错
     *                 信息通过该接口返回。
     * @return 返回通讯云远程目录名。
     */
    public String getFolder(IProgress listener);


    /**
     * 设置通讯云远程目录
     * @param folder 远程目录名
     * @param listener 传入IProgress，接收返回消息。如果有，所有报错
     *                 信息通过该接口返回。
     * @return true ，设置成功... false，设置失败！
     */
    public boolean setFolder(String folder, IProgress listener);

}
