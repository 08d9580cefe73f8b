/*
 * Launches the app twice from a cleared state. The first launch must pass through the guide
 * screen, whose start button finishes it and opens home. The second launch must go straight to
 * home.
 */
package com.ixleria.gaokao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixleria.gaokao.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动应用：mvn test -Dtest=AppStartTest */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void firstLaunchShowsTheGuideThenHomeAndLaterLaunchesGoStraightHome() {
		Activity guide = AppTestSupport.launch().get();
		assertEquals(GuideActivity.class, guide.getClass());
		guide.findViewById(R.id.btn_guide_start).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(HomeActivity.class, AppTestSupport.next().get().getClass());
		// Home's requests are allowed to finish here, so none are still running when the second
		// launch begins.
		AppTestSupport.idleUntilRequestsDone();

		assertEquals(HomeActivity.class, AppTestSupport.launch().get().getClass());
		AppTestSupport.idleUntilRequestsDone();
	}
}
