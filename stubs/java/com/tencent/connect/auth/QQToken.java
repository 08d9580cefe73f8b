package com.tencent.connect.auth;

/** Stand-in for QQ Connect's QQToken (QQ sign-in SDK): the signed-in account's openid and access token. */
public class QQToken {

    private String openId;
    private String accessToken;
    private long expiresAt;

    public String getOpenId() {
        return openId;
    }

    /** expiresIn in seconds from now. */
    public void setToken(String openId, String accessToken, long expiresIn) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }
}
