/*
 * Handles callbacks from the WeChat SDK and turns an authorization response into either a local
 * broadcast carrying the code or a server login whose result is saved to UserInfo. onCreate builds
 * the API object and passes the launching intent to handleIntent, which calls onReq or onResp on
 * this instance. Each callback ends by finishing the activity, so the activity itself never stays
 * on screen.
 */
package com.brivarex.android.jdxb.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivarex.android.jdxb.req.Req;
import com.brivarex.android.jdxb.res.LoginRes;
import com.brivarex.android.jdxb.service.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler 
{

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req)
	{
		finish();
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// resp is used without a null check, so the SDK must deliver a response object here.
		Log.e("=====onResp", resp.toString());
		if (resp instanceof SendAuth.Resp) 
		{
			SendAuth.Resp newResp = (SendAuth.Resp) resp;
			// 获取到code
			String code = newResp.code;
			String state = newResp.state;
			Log.i("newRespnewResp", "   code    :" + code);
			Log.i("newRespnewResp", "   state    :" + state);
			// A state of exactly "code" hands the raw code to other components of this app. Any
			// other state makes this activity perform the login itself.
			if (state.equals("code"))
			{
				Intent i = new Intent("WX_LOGIN_CODE");
				i.putExtra("code", code);
				// Limiting the broadcast to this package keeps the code from reaching receivers in
				// other apps.
				i.setPackage(getPackageName());
				sendBroadcast(i);
			} else {
				new Req().login(code, new Req.StringCallback()
				{

					@Override
					public void onSuccess(String json)
					{
						// The failure callback is empty, so a failed login sends no broadcast and
						// stores nothing.
						onLogin(json);
					}

					@Override
					public void onFaileure()
					{
					}

				});
			}
		}
		// Runs for every response type and both state branches, without waiting for the login
		// result.
		finish();
	}

	public void onLogin(String json)
	{
		LoginRes res = new LoginRes(json);
		Log.e("============", "login response received");
		// Saves the user and broadcasts success only when unionid is non-empty. Otherwise nothing
		// is saved or sent.
		if(res.data.unionid.length()>0){
			//登录成功，进行处理
			UserInfo userInfo = new UserInfo(WXEntryActivity.this);
			userInfo.setUid(res.data.uid);
			userInfo.setOpenid(res.data.openid);
			userInfo.setAvatar(res.data.avatar);
			userInfo.setName(res.data.name);
			userInfo.setPhone(res.data.phone);
			userInfo.setOwcode(res.data.owcode);
			userInfo.setRkey(res.data.rkey);
			userInfo.setUnionid(res.data.unionid);
			userInfo.setCity(res.data.city);
			userInfo.setProvince(res.data.province);
			userInfo.setSex(res.data.sex);
			sendBroadcast(new Intent("WX_LOGIN_SUCCESS"));
		}
	}

}
