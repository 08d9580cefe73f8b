/*
 * Drives a three-level checkable tree of cached content, building a chapter, unit or course row
 * from each node's level and keeping check marks consistent across the hierarchy. Each row's
 * checkbox listener writes its node's flag and pushes it down to descendants or up to ancestors.
 * It then reports the selection count to the OnAdapterSelectedListener and the all-selected state
 * to the HadCacheFragment, and redraws. onEditClick shows or hides every checkbox and clears the
 * selection. The nodes hold all check state, and rows only mirror it.
 */
package com.ixleria.gaokao.center.cache.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.fragment.HadCacheFragment;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.treeview.TreeListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class HadCacheTreeAdapter<T> extends TreeListViewAdapter<T> {
	/**
	 * Edit mode flag, changed only through onEditClick; while false, every row's checkbox is GONE.
	 */
	private boolean isEdit = false;

	private OnAdapterSelectedListener selectedListener;
	private HadCacheFragment hadCacheFragment;
	public HadCacheTreeAdapter(ListView mTree, Context context,
			List<CourseNodeEntity> datas, int defaultExpandLevel,OnAdapterSelectedListener mListener,
			final HadCacheFragment hadCacheFragment) throws IllegalArgumentException,
			IllegalAccessException {
		super(mTree, context, datas, defaultExpandLevel);
		this.selectedListener = mListener;
		this.hadCacheFragment = hadCacheFragment;
		// Keeps the full node list passed in, so the chapter listener tests select-all against
		// every node rather than only the rows in mNodes.
		this.originalList = datas;
	}

	@Override
	public int getItemViewType(int position) {
		// The node's level is used as the view type: 1 picks the chapter layout, 2 the unit layout
		// and 3 the course layout. Any other level matches no case below.
		return mNodes.get(position).getLevel();
	}

	public List<CourseNodeEntity> originalList;

	@SuppressWarnings("unchecked")
	@Override
	public View getConvertView(final CourseNodeEntity node, final int position,
			View convertView, ViewGroup parent) {
		// Only the holder that matches this row's type is filled in; the other two stay null and
		// are never read.
		ChapterHolder holderChapter = null;
		UnitHolder holderUnit = null;
		CourseHolder holderCourse = null;
		int type = getItemViewType(position);
		if (convertView == null
				|| convertView.getTag(R.string.chapter) == null
				|| convertView.getTag(R.string.unit) == null
				|| convertView.getTag(R.string.course) == null) {
			switch (type) {
			case 1:
				convertView = mInflater.inflate(R.layout.cache_chapter_item,
						parent, false);
				holderChapter = new ChapterHolder();
				holderChapter.icon = (ImageView) convertView
						.findViewById(R.id.id_treenode_icon);
				holderChapter.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				
				holderChapter.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(R.string.chapter, holderChapter);
				holderChapter.cb.setChecked(node.isChecked());
				// Checking a chapter cascades the same value to its units and their courses. For a
				// chapter with 2 units of 3 courses each, 9 nodes change.
				holderChapter.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 第一层全选或者取消全选
						node.setChecked(isChecked);
						//得到当前第一层所有子条目
						List<CourseNodeEntity> childUnits = node.getChildren();
						for (int i = 0; i < childUnits.size(); i++) {
							//得到第二层所有子节点
							childUnits.get(i).setChecked(isChecked);
							List<CourseNodeEntity> childcourses = childUnits.get(i).getChildren();
							for (int j = 0; j < childcourses.size(); j++) {
								//得到第三层子节点
								childcourses.get(j).setChecked(isChecked);
							}
						}
						// Select-all is recomputed over originalList only when checking.
						// Unchecking any chapter means not everything is selected, so the fragment
						// is told false directly.
						if (isChecked) {
							//判断是否全选之后给上一层全选
							if (isSelectedAll(originalList)) {
								hadCacheFragment.onSelectAll(true);
							}else {
								hadCacheFragment.onSelectAll(false);
							}
							
						}else {
							//删除缓存选择了一个 所以就不是全选
							hadCacheFragment.onSelectAll(false);
						}
						// The count comes from getSelected. The redraw then makes rows of cascaded
						// nodes show their new state.
						selectedListener.onSelectedCount(getSelected().size());
						notifyDataSetChanged();

					}
				});
				
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.cache_unit_item,
						parent, false);
				holderUnit = new UnitHolder();
				holderUnit.icon = (ImageView) convertView
						.findViewById(R.id.id_treenode_icon);
				holderUnit.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				
				holderUnit.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(R.string.unit, holderUnit);
				
				holderUnit.cb.setChecked(node.isChecked());
				// Checking a unit sets its courses, and marks the chapter only once every sibling
				// unit is checked; the fragment's select-all is not updated on this path.
				// Unchecking clears the chapter and the fragment's select-all at once.
				holderUnit.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						//第二层全选或者取消全选
						node.setChecked(isChecked);
						List<CourseNodeEntity> childcourses = node.getChildren();
						for (int i = 0; i < childcourses.size(); i++) {
							childcourses.get(i).setChecked(isChecked);
						}
						if (isChecked) {
							List<CourseNodeEntity> parentChildren = node.getParent().getChildren();
							boolean isSelectedAll = isSelectedAll(parentChildren);
							if (isSelectedAll) {
								CourseNodeEntity parent = node.getParent();
								if (parent!=null) {
									parent.setChecked(isChecked);
								}
							}
						}else {
							node.getParent().setChecked(isChecked);
							hadCacheFragment.onSelectAll(false);
						}
						selectedListener.onSelectedCount(getSelected().size());
						notifyDataSetChanged();
					}
				});
				break;
			case 3:
				convertView = mInflater.inflate(R.layout.had_cache_course_item,
						parent, false);
				holderCourse = new CourseHolder();
				holderCourse.icon = (ImageView) convertView
						.findViewById(R.id.id_treenode_icon);
				holderCourse.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				
				holderCourse.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holderCourse.tv_play = (TextView) convertView.findViewById(R.id.tv_play);
				convertView.setTag(R.string.course, holderCourse);
				
				//实现点击选中
				holderCourse.cb.setChecked(node.isChecked());
				// Checking a course marks its unit once all sibling courses are checked, but does
				// not climb to the chapter. Unchecking clears both the unit and the chapter, since
				// neither can remain fully selected.
				holderCourse.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						//第三层全选或者取消全选
						node.setChecked(isChecked);
						if (isChecked) {
							List<CourseNodeEntity> parentChildren = node.getParent().getChildren();
							boolean isSelectedAll = isSelectedAll(parentChildren);
							if (isSelectedAll) {
								CourseNodeEntity parent = node.getParent();
								if (parent!=null) {
									parent.setChecked(isChecked);
								}
							}
						}else {
							node.getParent().setChecked(isChecked);
							node.getParent().getParent().setChecked(isChecked);
							hadCacheFragment.onSelectAll(false);
						}
						selectedListener.onSelectedCount(getSelected().size());
						notifyDataSetChanged();
					}
				});
				break;
			}
		} else {
			switch (type) {
			case 1:
				holderChapter = (ChapterHolder) convertView.getTag(R.string.chapter);
				break;
			case 2:
				holderUnit = (UnitHolder) convertView.getTag(R.string.unit);
				break;
			case 3:
				holderCourse = (CourseHolder) convertView.getTag(R.string.course);
				break;
			}
		}
		// Binding runs for fresh and reused rows alike: the label, the checkbox visibility from
		// isEdit, the icon and the check state all come from the node.
		switch (type) {
		case 1:
			//默认选择按钮不显示
			holderChapter.label.setText(node.getName());
			if (isEdit) {
				holderChapter.cb.setVisibility(View.VISIBLE);
			}else {
				holderChapter.cb.setVisibility(View.GONE);
			}
			// An icon value of -1 means no icon, leaving whatever image the view already holds.
			if (node.getIcon() != -1) {
				holderChapter.icon.setImageResource(node.getIcon());
			}
			// A new row's box was set before its listener was attached, so this call does not run
			// the cascade again.
			holderChapter.cb.setChecked(node.isChecked());
			break;
		case 2:
			holderUnit.label.setText(node.getName());
			if (isEdit) {
				holderUnit.cb.setVisibility(View.VISIBLE);
			}else {
				holderUnit.cb.setVisibility(View.GONE);
			}
			if (node.getIcon() != -1) {
				holderUnit.icon.setImageResource(node.getIcon());
			}
			holderUnit.cb.setChecked(node.isChecked());
			break;
		case 3:
			holderCourse.label.setText(node.getName());
			//如果是编辑状态的话 复选框就显示
			if (isEdit) {
				holderCourse.cb.setVisibility(View.VISIBLE);
			}else {
				holderCourse.cb.setVisibility(View.GONE);
			}
			if (node.getIcon() != -1) {
				holderCourse.icon.setImageResource(node.getIcon());
			}
			holderCourse.cb.setChecked(node.isChecked());
			//说明打开课程就开始学习
			if (node.getPlayState() == CourseNodeEntity.PlayState.NOTPLAY.getValue()) {
				holderCourse.tv_play.setText("开始学习");
			}
			//说明课程不完整
			else if (node.getPlayState() == CourseNodeEntity.PlayState.PLAYING.getValue()) {
				holderCourse.tv_play.setText("继续学习");
			}
			//说明课程播放完成了
			else if (node.getPlayState() == CourseNodeEntity.PlayState.DONE.getValue()) {
				holderCourse.tv_play.setText("重新学习");
			}
			break;
		}
		return convertView;
	}
	/**
	 * 当在缓存界面点击编辑完成之后，通知树适配器，更改界面
	 * @param isEdit 当前编辑状态
	 */
	public void onEditClick(boolean isEdit){
		// Clearing the selection on every edit toggle means each edit session starts with nothing
		// checked.
		this.isEdit = isEdit;
		selectAll(false);
		notifyDataSetChanged();
	}
	/**
	 * 树适配器内部所有条目全选
	 * @param isChecked
	 */
	public void selectAll(boolean isChecked) {
		// Sets each entry of mNodes, plus its children and grandchildren, to the same value; a
		// node reached more than once just gets the same value again.
		for (int i = 0; i < mNodes.size(); i++) {
			mNodes.get(i).setChecked(isChecked);
			List<CourseNodeEntity> child1 = mNodes.get(i).getChildren();
			for (int j = 0; j < child1.size(); j++) {
				child1.get(j).setChecked(isChecked);
				List<CourseNodeEntity> child2 = child1.get(j).getChildren();
				for (int k = 0; k < child2.size(); k++) {
					child2.get(k).setChecked(isChecked);
				}
			}
		}
		notifyDataSetChanged();
	}
	//当前一层是否全部选中
	public boolean isSelectedAll(List<CourseNodeEntity> list){
		// Returns false for a null list and true for an empty one, since the loop then finds no
		// unchecked entry.
		boolean isSelectedAll = false;
		if (list!= null) {
			isSelectedAll = true;
			for (int i = 0; i < list.size(); i++) {
				CourseNodeEntity courseNodeEntity = list.get(i);
				if (!courseNodeEntity.isChecked()) {
					//有一个没有选中就说明不全选
					isSelectedAll = false;
					break;
				}
			}
		}
		return isSelectedAll;
	}
	//通过该方法 往删除缓存的里添加对象
	public List<CourseNodeEntity> getSelected(){
		// Collects only checked nodes exactly two levels below an entry of mNodes, which for a
		// chapter means its courses. The flags of the entries and of their children are not
		// consulted.
		List<CourseNodeEntity> courseNodeEntitys = new ArrayList<CourseNodeEntity>();
		for (int i = 0; i < mNodes.size(); i++) {
			List<CourseNodeEntity> child1 = mNodes.get(i).getChildren();
			for (int j = 0; j < child1.size(); j++) {
				List<CourseNodeEntity> child2 = child1.get(j).getChildren();
				for (int k = 0; k < child2.size(); k++) {
					if (child2.get(k).isChecked()) {
						courseNodeEntitys.add(child2.get(k));
					}
				}
			}
		}
		return courseNodeEntitys;
	}
	/**
	 * Callback through which the host learns, after each checkbox change, how many nodes
	 * getSelected returns.
	 */
	public interface OnAdapterSelectedListener{
		public void onSelectedCount(int selectedSize);
	}

	private class ChapterHolder {
		ImageView icon;
		TextView label;
		CheckBox cb;
	}
	
	private class UnitHolder {
		ImageView icon;
		TextView label;
		CheckBox cb;
	}
	
	/**
	 * Only course rows have the play-state text view.
	 */
	private class CourseHolder {
		ImageView icon;
		TextView label;
		CheckBox cb;
		TextView tv_play;
	}
}
