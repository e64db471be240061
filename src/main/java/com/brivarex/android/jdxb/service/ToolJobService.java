/*
 * Keeps a job rescheduling itself. On Android 8.0 and later, each run schedules the same job again
 * with a one-second minimum delay, persisted across reboots. Each run returns false at once, so no
 * work is kept open.
 */
package com.brivarex.android.jdxb.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class ToolJobService extends JobService {
    private void startJob(Context context){     // 启动/检查JobService的方法
        Log.i("startJob", "startJob");
        ComponentName serviceName = new ComponentName(context.getPackageName(),ToolJobService.class.getName());     // 创建JobService的组件名
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);     // 获取JobScheduler系统服务
        // Scheduling with a fixed id replaces any pending job with that id, so only one stays
        // queued. setPersisted requires the RECEIVE_BOOT_COMPLETED permission.
        JobInfo.Builder builder = new JobInfo.Builder(27, serviceName).setPersisted(true);     // 创建JobInfo.Builder，用于配置JobService的属性
        builder.setMinimumLatency(1000);     // 设置最小延迟，单位为毫秒（1秒）
        JobInfo jobInfo = builder.build();     // 构建JobInfo对象
        jobScheduler.schedule(jobInfo);     // 调度JobService
    }
    @Override
    public boolean onStartJob(JobParameters params) {     // 当JobService开始执行任务时调用
        Log.i("onStartJob", "onStartJob");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {     // Android 8.0及以上重新调度
            startJob(this);     // 启动/检查JobService
        }
        // Returning false marks the work as done at once, so jobFinished is never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {     // 当JobService被系统要求停止时调用
        Log.i("onStopJob","onStopJob");
        return false;     // 返回false表示不重新启动任务
    }

}
