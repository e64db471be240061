/*
 * Stand-in for the WeChat app (the sign-in service, not rebuilt): it answers a pending SendAuth
 * request with an authorisation code, sending a SendAuth.Resp to the requesting app's
 * wxapi.WXEntryActivity through the SDK's own message channel, so that the SDK's handleIntent
 * accepts it (token and checksum).
 */
package wechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    /** Whether intent is a request the SDK sent to the WeChat app. */
    public static boolean isRequest(Intent intent) {
        return intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName());
    }

    /** Answers request (the intent the SDK started) with code, as the user's consent in WeChat. */
    public static boolean answer(Context context, Intent request, String code) {
        Bundle extras = request.getExtras();
        SendAuth.Req req = new SendAuth.Req(extras);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = req.state;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        String appPackage = extras.getString("_mmessage_appPackage", context.getPackageName());
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appPackage;
        args.targetClassName = appPackage + ".wxapi.WXEntryActivity";
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.content = "weixin://sendresp?code=" + code;
        args.bundle = bundle;
        return MMessageActV2.send(context, args);
    }
}
