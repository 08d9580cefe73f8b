/*
 * Each constant carries the lowercase string sent for its platform, read through getValue.
 */
package com.ixleria.gaokao.utils;

/**
 * 第三方登录平台，值即第三方登录接口的 domain 参数
 */
public enum PlatformType {
	WEIXIN("weixin"), QQ("qq");

	private final String value;

	PlatformType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
