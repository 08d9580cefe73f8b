/*
 * Covers the two grid screens above the cache manager: the subject grid reached from personal
 * center, and the stage grid of one subject. Each cell sums cached, downloading and failed lessons
 * plus disk use. The first test caches real lessons in two stages and pads one stage folder to a
 * known size. It then deletes a stage and a whole subject through the edit-and-confirm flow, and
 * reads back the grids, download states, folders and download records. The second test covers a
 * subject whose stage screen opens with a prompt instead of stages.
 */
package com.ixleria.gaokao.center.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixleria.downloader.dao.DownloadDAO;
import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.CacheTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.dialog.CleanCourseCacheDialogFragment;
import com.ixleria.gaokao.home.HomeActivity;
import com.ixleria.gaokao.utils.Utils;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyCacheActivityTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@After
	public void tearDown() {
		CacheTestSupport.tearDown();
	}

	/** 格子里每一格的文字，以 | 隔开 */
	private static String cells(GridView grid) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell is bound fresh with a null convertView, so the text reflects the adapter's
			// current counts.
			sb.append(i > 0 ? " | " : "").append(AppTestSupport.text(grid.getAdapter().getView(i, null, grid)));
		}
		return sb.toString();
	}

	/**
	 * A subject or stage with nothing cached shows this text after its name.
	 */
	private static final String EMPTY = "已缓存 0 正在缓存 0 缓存失败 0 占用空间 0M";

	/** 编辑，点第 position 格，清除缓存并确认；返回按钮与确认框的文字 */
	private static String deleteCell(Activity activity, GridView grid, int position) {
		// Edit mode comes first, so the grid tap selects the cell instead of opening it.
		activity.findViewById(R.id.btn_edit).performClick();
		grid.performItemClick(null, position, position);
		// The label is read before the click because it carries the size about to be freed, such
		// as 清除缓存（2M）.
		String label = AppTestSupport.text(activity.findViewById(R.id.btn_clearcache));
		activity.findViewById(R.id.btn_clearcache).performClick();
		AppTestSupport.idleUntilRequestsDone();
		CleanCourseCacheDialogFragment confirm = (CleanCourseCacheDialogFragment) ((android.support.v4.app.FragmentActivity) activity)
				.getSupportFragmentManager().findFragmentByTag("cleanCourseFragment");
		String text = AppTestSupport.text(confirm.getView());
		confirm.getView().findViewById(R.id.btn_dialog_positive).performClick();
		// This second wait lets the deletion started by the confirm finish before the caller reads
		// the grid.
		AppTestSupport.idleUntilRequestsDone();
		return label + " " + text;
	}

	@Test
	public void myCacheListsSubjectsAndStagesOpensAStageAndDeletes() throws Exception {
		ActivityController<HomeActivity> home = AppTestSupport.home("alice", "alice123");
		Activity play = CacheTestSupport.openPlay(home.get(), 0);
		CacheTestSupport.cacheLessons(CacheTestSupport.openCacheSelect(play).get(), "201111");
		((RadioGroup) play.findViewById(R.id.rg_stage)).getChildAt(1).performClick(); // 二轮复习
		// The wait lets the play page reload for the second stage, so the picker opened next
		// caches 202111 under stage 202.
		AppTestSupport.idleUntilRequestsDone();
		CacheTestSupport.cacheLessons(CacheTestSupport.openCacheSelect(play).get(), "202111");
		String stageDir = Utils.getSubjectStageCacheDir("10001", "2", "110100", "2", "202");
		try (RandomAccessFile pad = new RandomAccessFile(new File(stageDir, "pad"), "rw")) {
			// 2 << 20 is 2,097,152 bytes, exactly 2 MiB, which the grids show as 2M; the cached
			// lessons are only a few KB and count as 0M.
			pad.setLength(2 << 20); // 二轮复习占 2M
		}

		home.get().findViewById(R.id.tv_login).performClick();
		AppTestSupport.next().get().findViewById(R.id.layout_hc).performClick();
		ActivityController<? extends Activity> myCache = AppTestSupport.next();
		GridView subjects = (GridView) myCache.get().findViewById(R.id.cache_gridView);
		String others = " | 语文 " + EMPTY + " | 英语 " + EMPTY + " | 物理 " + EMPTY + " | 化学 " + EMPTY + " | 生物 " + EMPTY;
		// Math holds two cached lessons, one per stage, and the 2M of the pad file; every other
		// subject shows the empty text.
		assertEquals("数学 已缓存 2 正在缓存 0 缓存失败 0 占用空间 2M" + others, cells(subjects));

		subjects.performItemClick(null, 0, 0);
		SubjectStageCacheActivity stageCache = (SubjectStageCacheActivity) AppTestSupport.next().get();
		AppTestSupport.idleUntilRequestsDone();
		GridView stages = (GridView) stageCache.findViewById(R.id.cache_subject_gridView);
		String had = "已缓存 1 正在缓存 0 缓存失败 0 占用空间 0M";
		// The replace turns 0M into 2M for the second stage only, the one holding the pad file.
		assertEquals("一轮复习 " + had + " | 二轮复习 " + had.replace("0M", "2M") + " | 考前冲刺 " + EMPTY, cells(stages));
		stages.performItemClick(null, 0, 0);
		CacheManagerActivity manager = (CacheManagerActivity) AppTestSupport.next().get();
		assertEquals("数学-一轮复习 已缓存（1）", manager.title_name.getText() + " "
				+ ((TextView) manager.findViewById(R.id.rb_hadcache)).getText());

		// Index 1 is the second stage, so the label carries its 2M folder, and the prompt names a
		// stage.
		assertEquals("清除缓存（2M） 确定删除所选阶段的缓存吗？ 取消 确定", deleteCell(stageCache, stages, 1));
		assertEquals("一轮复习 " + had + " | 二轮复习 " + EMPTY + " | 考前冲刺 " + EMPTY,
				cells((GridView) stageCache.findViewById(R.id.cache_subject_gridView)));
		assertNull(CacheTestSupport.state("202111"));
		assertFalse(new File(stageDir).exists());

		stageCache.finish();
		// Pausing and resuming the subject screen, as returning to it would, lets it recount
		// before the subject delete.
		myCache.pause().resume();
		String subjectDir = Utils.getSubjectCacheDir("10001", "2", "110100", "2");
		// The returned DAO is queried afterwards for math's 201111 and for 101111, which the later
		// check reads under subject 1.
		DownloadDAO dao = CacheTestSupport.record("201111", "101111");
		// With the pad already gone, math's one remaining lesson is a few KB, so the label shows
		// 0M and the prompt names a subject.
		assertEquals("清除缓存（0M） 确定删除所选学科的缓存吗？ 取消 确定", deleteCell(myCache.get(), subjects, 0));
		assertNull(dao.query("10001", "2", "110100", "2", "201111"));
		assertNotNull(dao.query("10001", "2", "110100", "1", "101111")); // 别的科目的下载记录留着
		assertEquals("数学 " + EMPTY + others, cells((GridView) myCache.get().findViewById(R.id.cache_gridView)));
		assertNull(CacheTestSupport.state("201111"));
		assertFalse(new File(subjectDir).exists());
	}

	@Test
	public void aSubjectWithoutStagesTakesAnEditTapAfterItsPromptIsClosedWithBack() {
		ActivityController<HomeActivity> home = AppTestSupport.home("bob", "bob456");
		try {
			// 历史（科目 10，没有阶段）只在广东文科
			AppTestSupport.switchAddress(home, s -> ((GridView) s.findViewById(R.id.address_gridview)).performItemClick(null, 2, 2));
			home.get().findViewById(R.id.tv_login).performClick();
			AppTestSupport.next().get().findViewById(R.id.layout_hc).performClick();
			GridView subjects = (GridView) AppTestSupport.next().get().findViewById(R.id.cache_gridView);
			// Cell order depends on the address, so the history cell is found by its text; the
			// loop runs off the array if no cell starts with 历史.
			String[] cells = cells(subjects).split(" \\| ");
			int history = 0;
			while (!cells[history].startsWith("历史")) {
				history++;
			}
			subjects.performItemClick(null, history, history);
			SubjectStageCacheActivity stageCache = (SubjectStageCacheActivity) AppTestSupport.next().get();
			AppTestSupport.idleUntilRequestsDone();
			((DialogFragment) stageCache.getSupportFragmentManager().findFragmentByTag("singleButtonFragment")).getDialog().onBackPressed();
			// Back has just closed the single-button prompt that this stage screen shows for a
			// subject with no stages; the edit tap that follows must still leave the button shown.
			stageCache.findViewById(R.id.btn_edit).performClick();
			assertEquals(View.VISIBLE, stageCache.findViewById(R.id.btn_edit).getVisibility());
		} finally {
			AppTestSupport.restoreCity(home.get(), "10002", "1", "310100");
		}
	}
}
