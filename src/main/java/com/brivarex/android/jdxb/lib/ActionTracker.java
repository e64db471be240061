/*
 * Keeps per-key counters in one lazily created singleton. increateCount reads the current value,
 * which is 0 when the key is absent, and stores that value plus one. The getters read a count back
 * with a default, and clearCount removes the key so later reads fall back to that default.
 */
package com.brivarex.android.jdxb.lib;

import java.util.HashMap;
import java.util.Map;

public class ActionTracker {
    //唯一实例
    private static volatile ActionTracker instance = null;

    private Map<String,Integer> methodCounts = new HashMap<>();

    public void clearCount(String key) {
        methodCounts.remove(key);
    }

    public int getCount(String key) {
        return getMethodCallCount(key,0);
    }

    public int getMethodCallCount(String key, int defaultValue) {
        Integer count = methodCounts.get(key);
        if (count == null) return defaultValue;
        return count;
    }

    private ActionTracker(){}

    public static ActionTracker getInstance() {
        if(instance == null){
            synchronized (ActionTracker.class){
                if(instance == null){
                    instance = new ActionTracker();
                }
            }
        }
        //返回唯一实例
        return instance;
    }

    public void increateCount(String key) {
        int count = getCount(key);
        methodCounts.put(key,count+1);
    }
}
