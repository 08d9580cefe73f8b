/*
 * Checks the personal center and info screens. After logging in from home, the header opens the
 * center, which shows the user name and a loaded avatar. The login label opens the center again,
 * and its entry leads to the info screen. A second test stores users directly and opens the info
 * screen on its own.
 */
package com.ixleria.gaokao.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.user.entity.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	/**
	 * Joins the three fields with spaces; an empty or hidden field still leaves its separator.
	 */
	private static String info(Activity info) {
		return AppTestSupport.text(info.findViewById(R.id.tv_username)) + " " + AppTestSupport.text(info.findViewById(R.id.tv_realname))
				+ " " + AppTestSupport.text(info.findViewById(R.id.tv_sex));
	}

	@Test
	public void theAvatarOrNameOpensTheCenterAndItsEntryTheInfo() {
		ActivityController<HomeActivity> home = AppTestSupport.home("alice", "alice123");
		home.get().findViewById(R.id.header_layout).performClick();
		Activity center = AppTestSupport.next().get();
		assertEquals("alice", AppTestSupport.text(center.findViewById(R.id.tv_userName)));
		ImageView avatar = (ImageView) center.findViewById(R.id.iv_header);
		// The avatar loads asynchronously, so this polls until the ImageView holds a decoded
		// bitmap.
		AppTestSupport.idleUntil("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
		center.findViewById(R.id.iv_close).performClick();
		assertTrue(center.isFinishing());

		// When logged in, the login label opens the center instead of the login screen.
		home.get().findViewById(R.id.tv_login).performClick();
		center = AppTestSupport.next().get();
		assertEquals(PersonalCenterActivity.class, center.getClass());
		center.findViewById(R.id.layout_wo).performClick();
		Activity info = AppTestSupport.next().get();
		assertEquals("alice 张明 男", info(info));
		assertEquals("个人资料", AppTestSupport.text(info.findViewById(R.id.title_name)));
	}

	@Test
	public void theInfoShowsFemaleAndPlaceholders() {
		UserHelper helper = UserHelper.getInstance(RuntimeEnvironment.getApplication());
		helper.addUser(new UserEntity("S-10002-b41e07d5", "", "10002", "bob", 1, "", "", "", "", "李华", "", "", "", "", "", "", ""));
		// Sex value 1 shows as 女; in the first test value 2 shows as 男.
		assertEquals("bob 李华 女", info(Robolectric.setupActivity(PersonalInfoActivity.class)));
		helper.addUser(new UserEntity("S-none", "", "10009", "carol", 0, "", "", "", "", "", "", "", "", "", "", "", ""));
		// Each screen shows the user added just before it; sex 0 and an empty real name both show
		// the 未填 placeholder.
		assertEquals("carol 未填 未填", info(Robolectric.setupActivity(PersonalInfoActivity.class)));
		// Lets requests started by the info screens finish before the test ends.
		AppTestSupport.idleUntilRequestsDone();
	}
}
