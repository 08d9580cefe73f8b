package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.security.SecureRandom;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory (WeChat sign-in SDK). Its IWXAPI plays an installed
 * WeChat app where the user at once agrees: a SendAuth.Req starts the app's
 * <package>.wxapi.WXEntryActivity with a SendAuth.Resp whose code is "wxcode-<openid>-<nonce>",
 * openid being the signed-in WeChat account (system property standin.wx.openid, default
 * WX_OPENID_0001). The stand-in server reads the openid back from that code.
 */
public class WXAPIFactory {

    private static final String EXTRA_TYPE = "standin_wx_type";
    private static final String EXTRA_ERR_CODE = "standin_wx_errCode";
    private static final String EXTRA_CODE = "standin_wx_code";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true, and appId is ignored, while the WeChat SDK's registerApp hands the
                // id to WeChat and can fail.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always true here, while the WeChat SDK reports whether WeChat is really
                // installed.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Only SendAuth.Req is handled here, and other requests give false; the WeChat SDK
                // passes them on to WeChat.
                if (!(req instanceof SendAuth.Req)) {
                    return false;
                }
                String openid = System.getProperty("standin.wx.openid", "WX_OPENID_0001");
                Intent intent = new Intent()
                        .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                        .putExtra(EXTRA_TYPE, SendAuth.TYPE)
                        .putExtra(EXTRA_ERR_CODE, 0)
                        .putExtra(EXTRA_CODE, "wxcode-" + openid + "-" + Long.toHexString(RANDOM.nextLong()));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
