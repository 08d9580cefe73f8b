package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK's BaseResp (WeChat sign-in SDK): WeChat's answer to a request. */
public abstract class BaseResp {

    public interface ErrCode {
        /**
         * Only ERR_OK is defined in this stub; the WeChat SDK's ErrCode also has other codes, such
         * as ERR_USER_CANCEL.
         */
        int ERR_OK = 0;
    }

    public int errCode;
}
