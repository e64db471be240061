/*
 * Mirrors eleven user profile strings kept in the private SharedPreferences file "UserInfo". The
 * context constructor loads every field, and missing keys read as empty strings. Each setter
 * updates its field and writes it back asynchronously with apply. The no-argument constructor
 * leaves context and sharedPreferences null, so refresh, the setters and clearUserInfo need the
 * context constructor first.
 */
package com.brivarex.android.jdxb.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UserInfo {
    Context context;
    public String uid;
    public String openid;
    public String name;
    public String avatar;
    public String phone;
    public String owcode;
    public String rkey;
    public String unionid;
    public String city;
    public String province;
    public String sex;

    SharedPreferences sharedPreferences;

    public UserInfo(Context ctx){
        Log.i("-------","UserInfo init");
        this.context = ctx;
        this.refresh();
    }
    /**
     * Reads every field from the store again and replaces in-memory values, including public
     * fields assigned directly without a setter.
     */
    public void refresh(){
        String sharedPreferencesName = "UserInfo";
        sharedPreferences = this.context.getSharedPreferences(sharedPreferencesName, context.MODE_PRIVATE);
        this.uid = sharedPreferences.getString("uid", "");
        this.openid = sharedPreferences.getString("openid","");
        this.name = sharedPreferences.getString("name","");
        this.avatar = sharedPreferences.getString("avatar","");
        this.phone = sharedPreferences.getString("phone","");
        this.owcode = sharedPreferences.getString("owcode","");
        this.rkey = sharedPreferences.getString("rkey","");
        this.unionid = sharedPreferences.getString("unionid","");
        this.city = sharedPreferences.getString("city","");
        this.province = sharedPreferences.getString("province","");
        this.sex = sharedPreferences.getString("sex","");
    }
    /**
     * Issues eleven separate apply writes. The keys stay stored with empty values rather than
     * being removed, so a later refresh reads "" for each.
     */
    public void clearUserInfo(){
        Log.i("-------","clearUserInfo");
        this.setUid("");
        this.setName("");
        this.setAvatar("");
        this.setOpenid("");
        this.setPhone("");
        this.setUnionid("");
        this.setCity("");
        this.setProvince("");
        this.setSex("");
        this.setOwcode("");
        this.setRkey("");
    }
    public UserInfo(){
    }

    //set and save
    public void setUid(String uid){
        // apply updates the in-memory preference cache at once and writes to disk in the
        // background, so a refresh right after sees the new value.
        this.uid = uid;
        sharedPreferences.edit().putString("uid", this.uid).apply();
    }
    public void setName(String name){
        this.name = name;
        sharedPreferences.edit().putString("name", this.name).apply();
    }
    public void setAvatar(String avatar){
        this.avatar = avatar;
        sharedPreferences.edit().putString("avatar", this.avatar).apply();
    }
    public void setOpenid(String openid){
        this.openid = openid;
        sharedPreferences.edit().putString("openid", this.openid).apply();
    }
    public void setPhone(String phone){
        this.phone = phone;
        sharedPreferences.edit().putString("phone", this.phone).apply();
    }
    public void setOwcode(String owcode){
        this.owcode = owcode;
        sharedPreferences.edit().putString("owcode", this.owcode).apply();
    }
    public void setRkey(String rkey){
        this.rkey = rkey;
        sharedPreferences.edit().putString("rkey", this.rkey).apply();
    }
    public void setUnionid(String unionid){
        this.unionid = unionid;
        sharedPreferences.edit().putString("unionid", this.unionid).apply();
    }
    public void setCity(String city){
        this.city = city;
        sharedPreferences.edit().putString("city", this.city).apply();
    }
    public void setProvince(String province){
        this.province = province;
        sharedPreferences.edit().putString("province", this.province).apply();
    }
    public void setSex(String sex){
        this.sex = sex;
        sharedPreferences.edit().putString("sex", this.sex).apply();
    }
}
