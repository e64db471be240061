/*
 * Runs a photo backup from the phone to a desktop server: scan collects the phone's albums, fetch
 * gets the server's list, diff asks the local set for its difference from the remote one, and
 * upload sends that difference photo by photo through a PhotoAPI built from the current host. The
 * host and exit fields are volatile so that another thread can change the server address or stop a
 * running upload, and upload checks both between attempts. upload does network work and reports
 * progress and completion through the callback names it is given.
 */
package com.brivarex.android.jdxb.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.util.Log;

import com.brivarex.android.jdxb.MainActivity;

import java.util.ArrayList;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class PhotoUploader {

    // Attempts allowed for a single photo before it is given up and counted as failed.
    private static final int FAILED_COUNT_MAX = 3;
    // Photos in a row that may be given up before the whole run stops; any success resets this
    // count.
    private static final int TOTAL_RETRY_MAX = 3;
    // Stays empty until setHost is called; every PhotoAPI is built from this value.
    private volatile String host = "";
    public volatile boolean exit = false;

    public PhotoUploader() {
    }

    /**
     * 搜索所有照片
     *
     * @param contentResolver 内容解析器
     */
    public AlbumSet scan(ContentResolver contentResolver) {
        return PhotoScanner.scan(contentResolver, 1);
    }

    /**
     * 获取电脑端照片列表
     *
     * @return 电脑端相册集合
     */
    public AlbumSet fetch() {
        PhotoAPI api = new PhotoAPI(host);
        return api.fetch();
    }

    /**
     * 对比
     *
     * @param local  手机端
     * @param remote 电脑端
     * @return 本地与远程的差异
     */
    public AlbumSet diff(AlbumSet local, AlbumSet remote) {
        return local.diff(remote);
    }

    /**
     * 上传
     *
     * @param diff 手机端与电脑端的差异集合（要走网络所以不能有主线程中运行）
     */
    public int upload(final Activity context, final String updateJs, final String doneJs, final AlbumSet diff) {
        // Snapshot of the host, so that a setHost call during the run can be detected after a
        // failed attempt.
        String originHost = host;
        // The given Activity must be a MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) context;
        PhotoAPI api = new PhotoAPI(host);
        int uploadCount = 0;
        // Counts photos that are finished, whether sent or given up, and serves as the progress
        // position passed to the callbacks.
        int index = 0;
        // With TOTAL_RETRY_MAX and FAILED_COUNT_MAX at 3, the run stops on the third photo in a row
        // that fails three times.
        int failedPhotosLeft = TOTAL_RETRY_MAX;
        int attemptsLeft = FAILED_COUNT_MAX;
        ArrayList<PhotoInfo> errList = new ArrayList<PhotoInfo>();
        for (AlbumInfo album : diff.get().values()) {
            // Any album that mark rejects is skipped whole, and none of its photos are tried.
            if (api.mark(album)) {
                // 只有上传成功或彻底失败时才前进到下一张
                for (int i = 0; i < album.size(); ) {
                    final PhotoInfo photo = album.get(i);
                    // The remaining attempt count is passed along so the progress callback can
                    // show it.
                    if (api.upload(photo, context, updateJs, index, attemptsLeft)) {
                        Log.d("Upload", "上传成功：" + photo.getFullPath());
                        uploadCount++;
                        index++;
                        i++;
                        failedPhotosLeft = TOTAL_RETRY_MAX;
                        attemptsLeft = FAILED_COUNT_MAX;
                    } else if (!originHost.equals(host)) {
                        Log.w("Upload", "上传失败，通道重连，端口已发生变化，此前：" + originHost + "，当前：" + host);
                        api = new PhotoAPI(host);
                        originHost = host;
                    } else {
                        //失败了要做的事情
                        attemptsLeft--;
                        if (attemptsLeft > 0) {
                            Log.w("Upload", "上传失败, 剩余重试次数：" + attemptsLeft + "，当前照片：" + photo.getFullPath());
                        } else {
                            //已经全都失败了的话，那么就重置一下，开始下一张吧
                            if (failedPhotosLeft == 1) {
                                errList.add(photo);
                                index++;
                                Log.i("Upload", "备份失败，共上传" + index + "张照片，其中上传失败"
                                        + errList.size() + "张照片");
                                activity.doJsFunction(doneJs, String.valueOf(index));
                                return uploadCount;
                            }
                            // Reports the given-up photo with attemptsLeft at 0 and zero transfer
                            // values before moving to the next photo with a fresh attempt count.
                            Http.updateJsFunction(context, updateJs, index, attemptsLeft, photo.getFullPath(), photo.getSize(), 0L, 0);
                            errList.add(photo);
                            failedPhotosLeft--;
                            Log.e("Upload", "上传失败：" + photo.getFullPath() + "，剩余次数：" + failedPhotosLeft);
                            index++;
                            i++;
                            attemptsLeft = FAILED_COUNT_MAX;
                        }
                    }
                    // Checked after every attempt, successful or not, so a stop request takes
                    // effect within one attempt.
                    if (exit) {
                        Log.i("Upload", "上传已停止，共上传" + index + "张照片，其中上传失败"
                                + errList.size() + "张照片");
                        activity.doJsFunction(doneJs, String.valueOf(index));
                        return uploadCount;
                    }
                    try {
                        // Short pause between attempts; an interruption is only printed and the
                        // loop carries on.
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // On a normal finish the done callback receives the number of successful uploads only.
        activity.doJsFunction(doneJs, String.valueOf(uploadCount));
        return uploadCount;
    }

    /**
     * 设置服务端地址
     *
     * @param host 服务端地址
     */
    public void setHost(String host) {
        this.host = host;
    }

    public boolean testHost() {
        PhotoAPI api = new PhotoAPI(host);
        return api.testHost();
    }
}
