/*
 * Holds eight fields of a userinfo reply, all as strings, so sex is text here rather than the int
 * used by UserEntity. Only openid and nickname have getters; the rest are stored but not readable
 * from outside.
 */
package com.ixleria.gaokao.user.entity;

/**
 * 微信 userinfo 接口的应答
 */
public class WeixinUserInfo {
	private String openid;
	private String nickname;
	private String sex;
	private String province;
	private String city;
	private String country;
	private String headimgurl;
	private String unionid;

	public WeixinUserInfo(String openid, String nickname, String sex, String province, String city, String country,
			String headimgurl, String unionid) {
		this.openid = openid;
		this.nickname = nickname;
		this.sex = sex;
		this.province = province;
		this.city = city;
		this.country = country;
		this.headimgurl = headimgurl;
		this.unionid = unionid;
	}

	public String getOpenid() {
		return openid;
	}

	public String getNickname() {
		return nickname;
	}
}
