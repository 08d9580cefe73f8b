/*
 * Tests SimpleTreeAdapter, which turns course nodes into the visible rows of a foldable tree in a
 * ListView. buildTree adds nine nodes to flat in pre-order and returns the two chapter roots, so
 * the same tree can be passed as the full flat list or as roots only. The tests read visible rows
 * back by nodeId and click rows to fold and unfold branches.
 */
package com.ixleria.gaokao.home.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixleria.gaokao.AppTestSupport;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeListViewAdapterTest {

	/**
	 * A bare activity only supplies a context for the ListView and for inflating rows.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ListView listView = new ListView(activity);
	/** 先序：c1 u1 k1 k2 u2 k3 c2 u3 k4，与网络课程树的平铺列表相同 */
	private final List<CourseNodeEntity> flat = new ArrayList<CourseNodeEntity>();

	private CourseNodeEntity[] buildTree() {
		// Each call adds a node to flat under the given parent, with null for a chapter. The
		// trailing 1, 2 and 3 follow chapter, unit and lesson depth in this tree.
		CourseNodeEntity c1 = AppTestSupport.node(flat, null, "c1", "c1", 1);
		CourseNodeEntity u1 = AppTestSupport.node(flat, c1, "u1", "u1", 2);
		AppTestSupport.node(flat, u1, "k1", "k1", 3);
		AppTestSupport.node(flat, u1, "k2", "k2", 3);
		// The inner call runs first, so u2 is added before k3 and flat stays in pre-order.
		AppTestSupport.node(flat, AppTestSupport.node(flat, c1, "u2", "u2", 2), "k3", "k3", 3);
		CourseNodeEntity c2 = AppTestSupport.node(flat, null, "c2", "c2", 1);
		AppTestSupport.node(flat, AppTestSupport.node(flat, c2, "u3", "u3", 2), "k4", "k4", 3);
		return new CourseNodeEntity[] { c1, c2 };
	}

	private String visibleIds(SimpleTreeAdapter<CourseNodeEntity> adapter) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.append(((CourseNodeEntity) adapter.getItem(i)).getNodeId()).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void flatListAndRootsOnlyListGiveTheSameExpandedRows() throws Exception {
		CourseNodeEntity[] roots = buildTree();
		// Both adapters get the same final argument 3 and show all nine rows expanded.
		SimpleTreeAdapter<CourseNodeEntity> fromFlat = new SimpleTreeAdapter<CourseNodeEntity>(listView, activity, flat, 3);
		SimpleTreeAdapter<CourseNodeEntity> fromRoots = new SimpleTreeAdapter<CourseNodeEntity>(listView, activity,
				Arrays.asList(roots), 3);
		assertEquals("c1 u1 k1 k2 u2 k3 c2 u3 k4", visibleIds(fromFlat));
		assertEquals(visibleIds(fromFlat), visibleIds(fromRoots));
		// 网络课程树只设置了父节点，入库用的 parentNodeId 取父节点的ID
		assertEquals("u1", flat.get(2).getParentNodeId());
		// A chapter has no parent, so its parentNodeId is null.
		assertEquals(null, roots[0].getParentNodeId());
		// Every row's view type must be below the view type count, and getView must build every
		// row without error.
		for (int i = 0; i < fromRoots.getCount(); i++) {
			assertTrue(fromRoots.getItemViewType(i) < fromRoots.getViewTypeCount());
			fromRoots.getView(i, null, new FrameLayout(activity));
		}
		// After rendering, an open branch carries tree_expanded, while a leaf such as k1 has icon
		// -1.
		assertEquals(R.drawable.tree_expanded, roots[0].getIcon());
		assertEquals(-1, flat.get(2).getIcon());
	}

	@Test
	public void clickingABranchFoldsAndUnfoldsItAndLeavesReachTheListener() throws Exception {
		CourseNodeEntity[] roots = buildTree();
		SimpleTreeAdapter<CourseNodeEntity> adapter = new SimpleTreeAdapter<CourseNodeEntity>(listView, activity, flat, 3);
		final List<String> clicked = new ArrayList<String>();
		adapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
			@Override
			public void onClick(CourseNodeEntity node, int position) {
				clicked.add(node.getNodeId() + "@" + position);
			}
		});
		// The adapter must be attached, so that ListView item clicks reach it.
		listView.setAdapter(adapter);

		// Folding u1 hides only k1 and k2.
		listView.performItemClick(null, 1, 1); // u1
		assertEquals("c1 u1 u2 k3 c2 u3 k4", visibleIds(adapter));
		// Folding c1 hides u1 and u2 with their lessons. u1 stays folded underneath.
		listView.performItemClick(null, 0, 0); // c1
		assertEquals("c1 c2 u3 k4", visibleIds(adapter));
		assertEquals(R.drawable.tree_collapsed, roots[0].getIcon());
		// A leaf click changes no rows but still reaches the listener.
		listView.performItemClick(null, 3, 3); // k4，叶子不变
		assertEquals("c1 c2 u3 k4", visibleIds(adapter));
		// Unfolding c1 brings u1 back still folded, so k1 and k2 stay hidden.
		listView.performItemClick(null, 0, 0);
		assertEquals("c1 u1 u2 k3 c2 u3 k4", visibleIds(adapter));
		// The listener gets every click with the clicked position, branches as well as leaves.
		assertEquals("[u1@1, c1@0, k4@3, c1@0]", clicked.toString());
	}
}
