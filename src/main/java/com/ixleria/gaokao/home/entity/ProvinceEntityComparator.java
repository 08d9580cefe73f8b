/*
 * Compares the int IDs with an explicit three-way test, so subtraction overflow cannot occur.
 */
package com.ixleria.gaokao.home.entity;

import java.util.Comparator;

/**
 * 按ID（行政区划代码）升序排列省市
 */
public class ProvinceEntityComparator implements Comparator<ProvinceEntity> {

	@Override
	public int compare(ProvinceEntity lhs, ProvinceEntity rhs) {
		return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
	}
}
