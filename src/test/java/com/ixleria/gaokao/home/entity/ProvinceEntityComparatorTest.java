/*
 * Checks that ProvinceEntityComparator orders entities by ascending numeric code. 110100, 120100,
 * 310100 and 440100 come out as 北京, 天津, 上海, 广州, whatever the input order.
 */
package com.ixleria.gaokao.home.entity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ProvinceEntityComparatorTest {

	@Test
	public void sortsByAscendingCityCode() {
		List<ProvinceEntity> list = new ArrayList<ProvinceEntity>(Arrays.asList(new ProvinceEntity(440100, "广州", false),
				new ProvinceEntity(110100, "北京", false), new ProvinceEntity(310100, "上海", false),
				new ProvinceEntity(120100, "天津", false)));
		// Sorts a mutable copy in place, so the read-back order is the comparator's.
		Collections.sort(list, new ProvinceEntityComparator());
		StringBuilder names = new StringBuilder();
		for (ProvinceEntity entity : list) {
			names.append(entity.getProvinceName());
		}
		assertEquals("北京天津上海广州", names.toString());
	}
}
