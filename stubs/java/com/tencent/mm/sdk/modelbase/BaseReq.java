package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK's BaseReq (WeChat sign-in SDK): a request sent to WeChat. */
public abstract class BaseReq {
}
