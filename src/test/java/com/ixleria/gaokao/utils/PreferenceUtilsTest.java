/*
 * Runs PreferenceUtils against the Robolectric application, whose preferences start empty in each
 * test. Saved ids and choices must read back unchanged, and unsaved ones must read back as null or
 * 0.
 */
package com.ixleria.gaokao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void idsTakeArtsScienceFirstAndNullClearsThem() {
		assertNull(PreferenceUtils.getAsId(context));
		assertNull(PreferenceUtils.getCityId(context));
		// getAsId reads back the first value and getCityId the second, which is the reverse of the
		// order in the method's name.
		PreferenceUtils.saveCityIdAndAsId(context, "2", "110100");
		assertEquals("2", PreferenceUtils.getAsId(context));
		assertEquals("110100", PreferenceUtils.getCityId(context));
		// Saving nulls makes both getters return null again, as before any save.
		PreferenceUtils.saveCityIdAndAsId(context, null, null);
		assertNull(PreferenceUtils.getAsId(context));
		assertNull(PreferenceUtils.getCityId(context));
	}

	@Test
	public void rememberedChoicesReadBackUnderTheOtherSpelling() {
		assertEquals(0, PreferenceUtils.getUserPlaySelectd(context));
		assertEquals(0, PreferenceUtils.getUserDownloadSelectd(context));
		// Play and download choices are stored separately, so setting one leaves the other at 0.
		PreferenceUtils.saveUserPlaySelected(context, 1);
		assertEquals(1, PreferenceUtils.getUserPlaySelectd(context));
		assertEquals(0, PreferenceUtils.getUserDownloadSelectd(context));
		PreferenceUtils.saveUserDownloadSelected(context, 1);
		assertEquals(1, PreferenceUtils.getUserDownloadSelectd(context));
	}
}
