/*
 * The constructor parses once and never throws on bad JSON. Unparsable text gives code -1 with the
 * parser's message, and a missing or non-object data leaves every user field at "".
 */
package com.brivarex.android.jdxb.res;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud API's answer to a login: {"code": n, "msg": "...", "data": {the user}}. Every user
 * field reads as a string, "" when missing.
 */
public class LoginRes {
    public int code;
    public String msg;
    /**
     * data is final and filled in place, so it is never null, even after a failed parse.
     */
    public final Data data = new Data();

    public static class Data {
        public String uid = "";
        public String openid = "";
        public String name = "";
        public String avatar = "";
        public String phone = "";
        public String owcode = "";
        public String rkey = "";
        public String unionid = "";
        public String city = "";
        public String province = "";
        public String sex = "";
    }

    public LoginRes(String json) {
        JSONObject user;
        try {
            JSONObject root = new JSONObject(json);
            // code is also -1 when the key is absent or not numeric.
            code = root.optInt("code", -1);
            msg = root.optString("msg");
            // optJSONObject gives null for a missing key or a non-object value, which ends the
            // constructor below with the defaults.
            user = root.optJSONObject("data");
        } catch (JSONException e) {
            code = -1;
            msg = e.getMessage();
            user = null;
        }
        if (user == null) {
            return;
        }
        // optString gives "" for a missing key and text for other types, so {"uid": 42} reads as
        // "42".
        data.uid = user.optString("uid");
        data.openid = user.optString("openid");
        data.name = user.optString("name");
        data.avatar = user.optString("avatar");
        data.phone = user.optString("phone");
        data.owcode = user.optString("owcode");
        data.rkey = user.optString("rkey");
        data.unionid = user.optString("unionid");
        data.city = user.optString("city");
        data.province = user.optString("province");
        data.sex = user.optString("sex");
    }
}
