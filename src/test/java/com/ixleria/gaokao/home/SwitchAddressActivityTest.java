/*
 * Tests picking a city and the arts track on the address screen opened from home. For a guest the
 * choice stays in local preferences; for a logged-in account it becomes that account's default.
 * switchTo checks which city cell is marked and that science is preselected, then taps a city and
 * the arts button.
 */
package com.ixleria.gaokao.home;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SwitchAddressActivityTest {

	private ActivityController<HomeActivity> home;

	@Before
	public void setUp() {
		AppTestSupport.reset();
		// Each test gets a new guest home before switching.
		home = AppTestSupport.home(null, null);
	}

	private String label(int id) {
		return ((TextView) home.get().findViewById(id)).getText().toString();
	}

	/** 打开地址选择，核对标出的城市与文理，选第 position 个城市和文科并确认，回到首页 */
	private void switchTo(String marked, int position) {
		AppTestSupport.switchAddress(home, switchAddress -> {
			GridView grid = (GridView) switchAddress.findViewById(R.id.address_gridview);
			StringBuilder shown = new StringBuilder();
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
				// A white text colour marks the current city, and it is wrapped in brackets. For
				// example, "[北京]上海广东" means 北京 is selected among three cities.
				shown.append(cell.getCurrentTextColor() == Color.WHITE ? "[" + cell.getText() + "]" : cell.getText());
			}
			assertEquals(marked, shown.toString());
			assertEquals(R.id.rb_science, ((RadioGroup) switchAddress.findViewById(R.id.rg_art_science)).getCheckedRadioButtonId());
			// Position and id are both the city index in the grid.
			grid.performItemClick(null, position, position);
			switchAddress.findViewById(R.id.rb_art).performClick();
		});
	}

	@Test
	public void aGuestsChoiceIsKeptLocallyAndHomeShowsIt() {
		switchTo("[北京]上海广东", 1);
		// Position 1 is 上海. With arts, it is stored locally as city 310100 and track 1.
		assertEquals("310100 1", PreferenceUtils.getCityId(home.get()) + " " + PreferenceUtils.getAsId(home.get()));
		assertEquals("上海 文科", label(R.id.tv_city) + " " + label(R.id.tv_wenli));
		assertEquals("语文:未购买(锁) 数学:未购买(锁) 英语:未购买(锁) 政治:未购买(锁) 历史:未购买(锁)", HomeActivityTest.subjects(home.get()));
	}

	@Test
	public void aGuestWithOnlyACityStoredStartsFromTheServerDefaults() {
		// Only a city is stored, with a null first value. The screen still marks 北京 and science,
		// the defaults from the server.
		PreferenceUtils.saveCityIdAndAsId(home.get(), null, "310100");
		switchTo("[北京]上海广东", 1);
		assertEquals("310100 1", PreferenceUtils.getCityId(home.get()) + " " + PreferenceUtils.getAsId(home.get()));
	}

	@Test
	public void aUsersChoiceBecomesTheirDefaultOnTheServer() {
		AppTestSupport.login(home, "alice", "alice123");
		try {
			switchTo("[北京]上海广东", 1);
			assertEquals("上海 文科", label(R.id.tv_city) + " " + label(R.id.tv_wenli));
			// The grid now shows this account's states for 上海 arts, not the guest's all-locked
			// row.
			assertEquals("语文:未购买(锁) 数学:开始学习 英语:已过期(锁) 地理:冻结(锁) 历史:退课(锁)", HomeActivityTest.subjects(home.get()));
		} finally {
			// Runs in finally so the account's server-side default goes back even if an assertion
			// fails.
			AppTestSupport.restoreCity(home.get(), "10001", "2", "110100");
		}
	}
}
