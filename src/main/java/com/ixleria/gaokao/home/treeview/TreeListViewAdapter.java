/*
 * Flattens a course tree into ListView rows: the constructor walks each root depth-first into
 * mAllNodes, marking nodes expanded by level, then filterVisibleNodes copies every node whose
 * ancestors are all expanded into mNodes. The adapter installs its own click and long-click
 * handlers on the list, so a tap on a row with children flips it and rebuilds the visible rows
 * before any tree-click listener runs. Subclasses only draw a row in getConvertView.
 */
package com.ixleria.gaokao.home.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程树适配器基类。datas 可以是整棵树按先序排好的全部节点，也可以只是各章（根节点，子节点挂在
 * getChildren() 下）：两种都只取没有父节点的根，再按先序展开成 mAllNodes。
 * level 小于 defaultExpandLevel 的节点一开始展开（传 3 时章、节都展开，全部可见）；
 * mNodes 是可见的行（祖先都展开），点击有子节点的行展开或收起它。
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {

	protected Context mContext;
	/** 可见的节点，按行号索引 */
	protected List<CourseNodeEntity> mNodes = new ArrayList<CourseNodeEntity>();
	/** 全部节点，先序 */
	protected List<CourseNodeEntity> mAllNodes = new ArrayList<CourseNodeEntity>();
	protected LayoutInflater mInflater;

	/**
	 * Both listeners are optional; with none set, taps still expand or collapse and long presses
	 * are left to the ListView.
	 */
	private OnTreeNodeClickListener onTreeNodeClickListener;
	private OnTreeNodeLongClickListener onTreeNodeLongClickListener;

	public interface OnTreeNodeClickListener {
		void onClick(CourseNodeEntity node, int position);
	}

	public interface OnTreeNodeLongClickListener {
		void onItemLongClick(CourseNodeEntity node, int position);
	}

	public TreeListViewAdapter(ListView mTree, Context context, List<CourseNodeEntity> datas, int defaultExpandLevel) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		for (CourseNodeEntity node : datas) {
			// Only roots start a walk, so a list that already holds the children does not add them
			// twice: for [A, B, C] where C's parent is B and B's parent is A, only A is walked and
			// B and C follow from getChildren, giving A, B, C once.
			if (node.getParent() == null) {
				addNode(node, defaultExpandLevel);
			}
		}
		filterVisibleNodes();

		// These replace any item listeners already on the list, so setting others later would stop
		// rows from expanding.
		mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CourseNodeEntity node = mNodes.get(position);
				// The node flips before the listener runs, so the listener sees the new expanded
				// state and the new row order.
				expandOrCollapse(node);
				if (onTreeNodeClickListener != null) {
					onTreeNodeClickListener.onClick(node, position);
				}
			}
		});
		mTree.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (onTreeNodeLongClickListener == null) {
					return false;
				}
				onTreeNodeLongClickListener.onItemLongClick(mNodes.get(position), position);
				return true;
			}
		});
	}

	private void addNode(CourseNodeEntity node, int defaultExpandLevel) {
		// With defaultExpandLevel 3, levels 1 and 2 give true and level 3 gives false.
		node.setExpand(node.getLevel() < defaultExpandLevel);
		// Must follow setExpand, because a non-leaf icon depends on the expanded flag.
		setIcon(node);
		mAllNodes.add(node);
		for (CourseNodeEntity child : node.getChildren()) {
			addNode(child, defaultExpandLevel);
		}
	}

	private void setIcon(CourseNodeEntity node) {
		if (node.isLeaf()) {
			node.setIcon(-1);
		} else {
			node.setIcon(node.isExpand ? R.drawable.tree_expanded : R.drawable.tree_collapsed);
		}
	}

	private void filterVisibleNodes() {
		mNodes.clear();
		for (CourseNodeEntity node : mAllNodes) {
			CourseNodeEntity parent = node.getParent();
			// Climbs while each ancestor is expanded; the node is visible only if the climb runs
			// past the root. Example: a node under a collapsed parent stops at that parent, which
			// is non-null, so the node is skipped.
			while (parent != null && parent.isExpand) {
				parent = parent.getParent();
			}
			if (parent == null) {
				mNodes.add(node);
			}
		}
	}

	/** 展开或收起有子节点的节点，叶子不变 */
	public void expandOrCollapse(CourseNodeEntity node) {
		if (!node.isLeaf()) {
			node.setExpand(!node.isExpand);
			setIcon(node);
			// Rebuilt from mAllNodes rather than patched, so every row position is recomputed on
			// each toggle.
			filterVisibleNodes();
			notifyDataSetChanged();
		}
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
		this.onTreeNodeClickListener = onTreeNodeClickListener;
	}

	public void setOnTreeNodeLongClickListener(OnTreeNodeLongClickListener onTreeNodeLongClickListener) {
		this.onTreeNodeLongClickListener = onTreeNodeLongClickListener;
	}

	@Override
	public int getCount() {
		return mNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row positions shift whenever a node is toggled, so these IDs are not stable across
		// expand and collapse.
		return position;
	}

	/** 子类按层级 1-3 返回 getItemViewType，类型号必须小于这个数 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getConvertView(mNodes.get(position), position, convertView, parent);
	}

	public abstract View getConvertView(CourseNodeEntity node, int position, View convertView, ViewGroup parent);
}
