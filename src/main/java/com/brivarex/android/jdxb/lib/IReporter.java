/*
 * Callback receiving task state as a JSONObject to judge progress.
 */
package com.brivarex.android.jdxb.lib;

import org.json.JSONObject;

public interface IReporter{

    /**
     * @param task 根据task来判断状态
     */

    void progress(JSONObject task);


}
