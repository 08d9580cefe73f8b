/*
 * Each constant carries a numeric ID, 1 or 2, and a display name; valueOf needs the names exactly
 * as cased, ART and science.
 */
package com.ixleria.gaokao.utils;

/**
 * 文理类型，ID 与服务器 art_science 的 art/science 一致
 */
public enum ASType {
	ART(1, "文科"), science(2, "理科");

	private final int id;
	private final String name;

	ASType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
