/*
 * Holds the five fields of an access_token reply as strings. Only the access token and openid have
 * getters; the expiry, refresh token and scope are stored but cannot be read from outside.
 */
package com.ixleria.gaokao.user.entity;

/**
 * 微信 access_token 接口的应答
 */
public class WeixinEntity {
	private String access_token;
	private String expires_in;
	private String refresh_token;
	private String openid;
	private String scope;

	public WeixinEntity(String access_token, String expires_in, String refresh_token, String openid, String scope) {
		this.access_token = access_token;
		this.expires_in = expires_in;
		this.refresh_token = refresh_token;
		this.openid = openid;
		this.scope = scope;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}
}
