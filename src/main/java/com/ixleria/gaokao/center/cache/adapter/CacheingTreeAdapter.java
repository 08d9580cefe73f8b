/*
 * Turns a tree of course nodes into list rows for a cache screen. Each row's level (1, 2 or 3)
 * picks its layout and view holder. In edit mode a checkbox shows on each row, and toggling it
 * cascades the checked state down to descendants and partly up to ancestors. It then reports the
 * number of checked third-level nodes to the selection listener and pushes a select-all flag to
 * the fragment. Level-3 rows also show download progress and a status label chosen by the node's
 * download state. All checked state lives on the nodes, so binding only copies it back onto the
 * checkboxes.
 */
package com.ixleria.gaokao.center.cache.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.fragment.CacheingFragment;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.treeview.TreeListViewAdapter;
import com.ixleria.gaokao.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.List;

public class CacheingTreeAdapter<T> extends TreeListViewAdapter<T> {

	/**
	 * Receives onSelectAll calls from the chapter, unit and course checkbox listeners so the
	 * screen's select-all control follows the tree.
	 */
	private CacheingFragment fragment;
	/**
	 * 是否是编辑状态
	 */
	private boolean isEdit = false;
	private OnAdapterSelectedListener selectedListener;

	/**
	 * Holds the same list reference passed to the constructor; a chapter's listener checks it to
	 * decide whether everything is now selected.
	 */
	public List<CourseNodeEntity> originalList;
	/**
	 * 
	 * @param mTree
	 * @param context
	 * @param datas
	 * @param defaultExpandLevel
	 *            默认展开几级树
	 * @param selectedListener
	 *            选中数量变化的监听
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public CacheingTreeAdapter(ListView mTree, Context context,
                               List<CourseNodeEntity> datas, int defaultExpandLevel,
                               OnAdapterSelectedListener selectedListener, CacheingFragment fragment)
			throws IllegalArgumentException, IllegalAccessException {
		super(mTree, context, datas, defaultExpandLevel);
		this.selectedListener = selectedListener;
		this.fragment = fragment;
		originalList = datas;
	}
	@Override
	public int getItemViewType(int position) {
		// The node's tree level doubles as the view type, so the switches below handle only levels
		// 1, 2 and 3.
		return mNodes.get(position).getLevel();
	}

	@Override
	public View getConvertView(final CourseNodeEntity node, final int position,
			View convertView, ViewGroup parent) {
		ChapterHolder chapterHolder = null;
		UnitHolder unitHolder = null;
		CourseHolder courseHolder = null;
		int type = getItemViewType(position);

		// A view inflated here carries only one of the three holder tags. The holder is reused
		// only when all three are present; otherwise a fresh row of the current type is inflated.
		if (convertView == null || convertView.getTag(R.string.chapter)==null 
				|| convertView.getTag(R.string.unit)==null || convertView.getTag(R.string.course)==null ) {
			switch (type) {
			case 1:
				convertView = mInflater.inflate(R.layout.cache_chapter_item,
						parent, false);
				chapterHolder = new ChapterHolder();
				chapterHolder.icon = (ImageView) convertView
						.findViewById(R.id.id_treenode_icon);
				chapterHolder.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				chapterHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(R.string.chapter, chapterHolder);
				
				chapterHolder.cb.setChecked(node.isChecked());
				chapterHolder.cb
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Checking or unchecking a chapter sets every unit under it and
								// every course under those units to the same value.
								node.setChecked(isChecked);
								// 动态改变子节点选中状态
								List<CourseNodeEntity> childUnits = node
										.getChildren();
								for (int index = 0; index < childUnits.size(); index++) {
									childUnits.get(index).setChecked(isChecked);

									List<CourseNodeEntity> childcourses = childUnits
											.get(index).getChildren();
									for (int k = 0; k < childcourses.size(); k++) {
										childcourses.get(k).setChecked(
												isChecked);
									}
								}
								// 上方全选
								if (!isChecked) {
									fragment.onSelectAll(false);
								} else {
									if (isSelectedAll(originalList)) {
										fragment.onSelectAll(true);
									} else {
										fragment.onSelectAll(false);
									}
								}
								// The count comes from getSelected, so it covers only third-level
								// nodes.
								selectedListener
										.onSelectedCount(getSelected().size());
								// Rebinds the visible rows so child checkboxes show the cascaded
								// state.
								notifyDataSetChanged();
							}
						});
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.cache_unit_item,
						parent, false);
				unitHolder = new UnitHolder();
				unitHolder.icon = (ImageView) convertView
						.findViewById(R.id.id_treenode_icon);
				unitHolder.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				unitHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(R.string.unit, unitHolder);
				unitHolder.cb.setChecked(node.isChecked());
				unitHolder.cb
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// A unit cascades only to its direct course children.
								node.setChecked(isChecked);
								// 动态改变子节点选中状态
								List<CourseNodeEntity> childcourses = node
										.getChildren();
								for (int k = 0; k < childcourses.size(); k++) {
									childcourses.get(k).setChecked(isChecked);
								}
								// 上方全选
								if (!isChecked) {
									// Unchecking a unit also unchecks its chapter, so a chapter is
									// never shown checked with an unchecked unit.
									node.getParent().setChecked(isChecked);
									fragment.onSelectAll(false);
								} else {
									// Checking a unit marks its chapter checked only when all
									// sibling units are checked; the select-all flag is not raised
									// here.
									List<CourseNodeEntity> parentChildren = node
											.getParent().getChildren();
									if (isSelectedAll(parentChildren)) {
										CourseNodeEntity entity = node
												.getParent();
										if (entity != null) {
											entity.setChecked(isChecked);
										}
									}
								}
								selectedListener
										.onSelectedCount(getSelected().size());
								notifyDataSetChanged();
							}
						});
				break;
			case 3:
				
				convertView = mInflater.inflate(R.layout.cache_course_item,
						parent, false);
				courseHolder = new CourseHolder();
				courseHolder.icon = (ImageView) convertView
						.findViewById(R.id.id_treenode_icon);
				courseHolder.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				courseHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				courseHolder.iv_remind_dot=(ImageView)convertView.findViewById(R.id.iv_remind_dot);
				courseHolder.downloadProgress_layout = (LinearLayout) convertView.findViewById(R.id.downloadProgress_layout);
				courseHolder.tv_downloadstate =(TextView) convertView.findViewById(R.id.tv_downloadstate);
				
				courseHolder.downloadProgress=(RoundProgressBar) convertView.findViewById(R.id.downloadProgress);
				
				convertView.setTag(R.string.course, courseHolder);
				
				
				courseHolder.cb.setChecked(node.isChecked());
				courseHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unchecking a course clears both its unit and that unit's chapter, as
						// well as select-all.
						node.setChecked(isChecked);
						if(!isChecked){
							node.getParent().setChecked(isChecked);
							node.getParent().getParent().setChecked(isChecked);
							fragment.onSelectAll(false);
						}else{// 同级全部选中时，父节点也选中
							// When every sibling course is checked, the unit becomes checked; the
							// chapter and select-all are left as they were.
							List<CourseNodeEntity> parentChildren = node.getParent().getChildren();
							if (isSelectedAll(parentChildren)) {
								CourseNodeEntity entity = node.getParent();
								if (entity != null) {
									entity.setChecked(isChecked);
								}
							}
						}
						selectedListener.onSelectedCount(getSelected().size());
						notifyDataSetChanged();
					}
				});

				break;
			}
		} else {
			// A reused view returns the holder stored under the tag that matches its type.
			switch (type) {
			case 1:
				chapterHolder = (ChapterHolder) convertView
						.getTag(R.string.chapter);
				break;
			case 2:
				unitHolder = (UnitHolder) convertView.getTag(R.string.unit);
				break;
			case 3:
				courseHolder = (CourseHolder) convertView.getTag(R.string.course);
				break;

			}
		}

		// 设置内容
		switch (type) {
		case 1:
			chapterHolder.label.setText(node.getName());
			
			// Checkboxes appear only in edit mode; outside it, rows show no selection control.
			if (isEdit) {
				chapterHolder.cb.setVisibility(View.VISIBLE);
			} else {
				chapterHolder.cb.setVisibility(View.GONE);
			}
			// An icon of -1 leaves the image that the layout already shows.
			if (node.getIcon() != -1) {
				chapterHolder.icon.setImageResource(node.getIcon());
			} 

			// A new row's box was set before its listener was attached, so this call does not
			// rerun its cascade and select-all update.
			chapterHolder.cb.setChecked(node.isChecked());
			break;
		case 2:
			unitHolder.label.setText(node.getName());

			if (isEdit) {
				unitHolder.cb.setVisibility(View.VISIBLE);
			} else {
				unitHolder.cb.setVisibility(View.GONE);
			}
			
			if (node.getIcon() != -1) {
				unitHolder.icon.setImageResource(node.getIcon());
			} 
			
			// Restores the box from the node, so a row shows the state set by cascades from other
			// rows.
			unitHolder.cb.setChecked(node.isChecked());
			break;
		case 3: 
			courseHolder.label.setText(node.getName());

			if (isEdit) {
				courseHolder.cb.setVisibility(View.VISIBLE);

			} else {
				courseHolder.cb.setVisibility(View.GONE);
			}

			if (node.getIcon() != -1) {
				courseHolder.icon.setImageResource(node.getIcon());

			}
			
			courseHolder.cb.setChecked(node.isChecked());

			
				
				// The download state chooses the label, and the progress bar is updated only when
				// the progress passes the branch's test. States 2 and 6 accept 0 and up; states 3,
				// 4, 5 and 7 need more than 0. Example: state 4 with progress 0 leaves the bar
				// unchanged and shows the paused label. Any other state only sets the
				// start-download label.
				int downloadProgress =node.getDownloadProgress();
				int downloadState=node.getDownloadState();
				if (downloadState == 2) {//正在下载
					if(downloadProgress>=0)
						courseHolder.downloadProgress.setProgress(downloadProgress);
					courseHolder.tv_downloadstate.setText("正在下载");
					
				}else if (downloadState == 3) {//正在下载
					if(downloadProgress>0)
						courseHolder.downloadProgress.setProgress(downloadProgress);
					courseHolder.tv_downloadstate.setText("正在下载");
					
				}else if (downloadState == 6) {//等待下载
					if(downloadProgress>=0)
						courseHolder.downloadProgress.setProgress(downloadProgress);
					courseHolder.tv_downloadstate.setText("等待下载");
					
				}else if (downloadState == 4) {//暂停
					if(downloadProgress>0)
						courseHolder.downloadProgress.setProgress(downloadProgress);
					courseHolder.tv_downloadstate.setText("已暂停");
					
				}else if (downloadState == 5) {//下载完成
					if(downloadProgress>0)
						courseHolder.downloadProgress.setProgress(downloadProgress);
					courseHolder.tv_downloadstate.setText("已完成");
				}else if (downloadState == 7) {//下载失败
					if(downloadProgress>0)
						courseHolder.downloadProgress.setProgress(downloadProgress);
					courseHolder.tv_downloadstate.setText("下载失败");
				}else{
					//没有设置进度
					courseHolder.tv_downloadstate.setText("开始下载");
				}
			break;
		default:
			break;
		}
		
		
		
		return convertView;
	}

	/**
	 * Caches a level-1 row's views, stored under the chapter tag.
	 */
	private class ChapterHolder {
		/**
		 * 图标
		 */
		ImageView icon;
		/**
		 * 内容
		 */
		TextView label;
		/**
		 * 复选框
		 */
		CheckBox cb;

	}

	/**
	 * Caches a level-2 row's views, stored under the unit tag.
	 */
	private class UnitHolder {
		/**
		 * 图标
		 */
		ImageView icon;
		/**
		 * 内容
		 */
		TextView label;
		/**
		 * 复选框
		 */
		CheckBox cb;

	}

	/**
	 * Caches a level-3 row's views, stored under the course tag. Binding writes to the label,
	 * checkbox, icon, progress bar and tv_downloadstate.
	 */
	private class CourseHolder {
		/**
		 * 内容
		 */
		TextView label;
		/**
		 * 复选框
		 */
		CheckBox cb;
		
		
		/**
		 * icon
		 */
		ImageView icon;
		
		/**
		 * 下载小红点
		 */
		ImageView iv_remind_dot;
		
		
		/**
		 * 进度条
		 */
		public RoundProgressBar downloadProgress;
		public LinearLayout downloadProgress_layout;
		TextView tv_download_state,tv_downloadstate;
		

	}

	/**
	 * 适配器选择监听接口
	 * 
	 * 
	 */
	public static interface OnAdapterSelectedListener {
		/**
		 * Called after every checkbox toggle, with the size of getSelected.
		 */
		void onSelectedCount(int selectedCount);
	}

	/**
	 * 编辑状态的监听
	 * @param isEdit
	 */
	public void onEditClick(boolean isEdit) {
		// Entering or leaving edit mode clears every check through selectAll. The listener count
		// and the fragment's select-all flag are not updated here.
		this.isEdit = isEdit;
		selectAll(false);
		notifyDataSetChanged();
	}

	/**
	 * 判断是否全选
	 * 
	 * @param list
	 *            集合
	 * @return
	 * 
	 */
	public boolean isSelectedAll(List<CourseNodeEntity> list) {
		// A null list gives false. An empty list gives true because the loop never runs.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				CourseNodeEntity node = list.get(i);
				if (node.isChecked() == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 全选或取消全选
	 * 
	 * @param isSelectedAll
	 *            true表示全选，false表示取消全选
	 * 
	 */
	public void selectAll(boolean isSelectedAll) {
		// mNodes holds rows of several levels, so this sets each entry plus its children and
		// grandchildren. A node reachable both directly and through an ancestor is set more than
		// once, always to the same value.
		for (int i = 0; i < mNodes.size(); i++) {
			mNodes.get(i).setChecked(isSelectedAll);
			List<CourseNodeEntity> child1 = mNodes.get(i).getChildren();
			for (int j = 0; j < child1.size(); j++) {
				child1.get(j).setChecked(isSelectedAll);
				List<CourseNodeEntity> child2 = child1.get(j).getChildren();
				for (int k = 0; k < child2.size(); k++) {
					child2.get(k).setChecked(isSelectedAll);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 获取选中的后代节点
	 * 
	 * @return
	 * 
	 */
	public List<CourseNodeEntity> getSelected() {
		// Collects the checked nodes two levels below each mNodes entry. For a chapter these are
		// its courses. Example: a chapter with two units of three courses each, four of them
		// checked, yields a list of size 4.
		List<CourseNodeEntity> list=new ArrayList<CourseNodeEntity>();
		for (int i = 0; i < mNodes.size(); i++) {
			List<CourseNodeEntity> child1 = mNodes.get(i).getChildren();
			for (int j = 0; j < child1.size(); j++) {
				List<CourseNodeEntity> child2 = child1.get(j).getChildren();
				for (int k = 0; k < child2.size(); k++) {
					if (child2.get(k).isChecked()) {
						list.add(child2.get(k));
					}
				}
			}
		}
		return list;
	}
}
