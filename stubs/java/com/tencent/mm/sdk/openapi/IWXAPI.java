package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Stand-in for the WeChat SDK's IWXAPI (WeChat sign-in SDK); WXAPIFactory makes it. */
public interface IWXAPI {

    /**
     * This stub declares only four of the WeChat SDK's IWXAPI methods.
     */
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
