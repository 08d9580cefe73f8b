/*
 * An immutable ID-and-name pair that ProvinceAdapter shows and compares with the default city.
 */
package com.ixleria.gaokao.home.entity;

/**
 * 省（市）：ID 是行政区划代码，如 110100 北京
 */
public class ProvinceEntity {
	private int id;
	private String provinceName;

	public ProvinceEntity(int id, String provinceName, boolean isSelected) {
		this.id = id;
		this.provinceName = provinceName;
	}

	public int getId() {
		return id;
	}

	public String getProvinceName() {
		return provinceName;
	}
}
