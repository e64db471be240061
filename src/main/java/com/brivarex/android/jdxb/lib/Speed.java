/*
 * Estimates transfer speed from a shared static window of 20 timestamp and byte-count samples.
 * initSpeedInfo seeds every slot first. Each calculateSpeed(bytesInc) call then records one sample
 * and returns the rate over the whole window.
 */
package com.brivarex.android.jdxb.lib;

public class Speed {

    private static int speedMaxSize = 20;
    private static long[] speedTime = new long[speedMaxSize];
    private static long[] speedBytes = new long[speedMaxSize];

    public static long calculateSpeed() {
        // The span runs from the oldest slot to the newest, so it covers up to 19 intervals.
        long totalTime = speedTime[speedMaxSize - 1] - speedTime[0];
        int totalBytes = 0;
        for (int i = 0; i < speedMaxSize; i++) {
            totalBytes += speedBytes[i];
        }
        // The result is in bytes per second: 50000 bytes across a 2000 ms span gives
        // 50000*1000/2000 = 25000. A zero span returns 0.
        return totalTime != 0 ? totalBytes * 1000L / totalTime : 0;
    }

    /**
     * Fills every slot with initTime and zero bytes, so early rates are measured from this
     * starting time.
     */
    public static void initSpeedInfo(long initTime) {
        speedTime[0] = initTime;
        speedBytes[0] = 0;
        for (int i = 1; i < speedMaxSize; i++) {
            speedTime[i] = speedTime[i - 1];
            speedBytes[i] = speedBytes[i - 1];
        }
    }

    /**
     * Shifts the window left, dropping the oldest sample, then stores this increment with the
     * current time as the newest sample.
     */
    public static long calculateSpeed(long bytesInc) {
        for (int i = 1; i < speedMaxSize; i++) {
            speedBytes[i - 1] = speedBytes[i];
            speedTime[i - 1] = speedTime[i];
        }
        speedBytes[speedMaxSize - 1] = bytesInc;
        speedTime[speedMaxSize - 1] = System.currentTimeMillis();
        return calculateSpeed();
    }
}
