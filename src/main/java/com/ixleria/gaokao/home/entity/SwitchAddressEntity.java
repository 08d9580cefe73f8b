/*
 * Carries the data for switching address: the default art/science choice and city, a system time,
 * the separate IDs for art and for science, and the province list. Only the two defaults have
 * setters, so they can be overwritten in place while the IDs and list stay as constructed; sysTime
 * is stored but has no getter.
 */
package com.ixleria.gaokao.home.entity;

import java.util.List;

/**
 * 地址信息：默认文理与城市、文科理科的ID、按ID排好的省市列表
 */
public class SwitchAddressEntity {
	private String defaultAS;
	private String defaultCity;
	private String sysTime;
	private String artId;
	private String scienceId;
	private List<ProvinceEntity> provinceList;

	public SwitchAddressEntity(String defaultAS, String defaultCity, String sysTime, String artId, String scienceId,
			List<ProvinceEntity> provinceList) {
		this.defaultAS = defaultAS;
		this.defaultCity = defaultCity;
		this.sysTime = sysTime;
		this.artId = artId;
		this.scienceId = scienceId;
		this.provinceList = provinceList;
	}

	public String getDefaultAS() {
		return defaultAS;
	}

	public void setDefaultAS(String defaultAS) {
		this.defaultAS = defaultAS;
	}

	public String getDefaultCity() {
		return defaultCity;
	}

	public void setDefaultCity(String defaultCity) {
		this.defaultCity = defaultCity;
	}

	public String getArtId() {
		return artId;
	}

	public String getScienceId() {
		return scienceId;
	}

	public List<ProvinceEntity> getProvinceList() {
		return provinceList;
	}
}
