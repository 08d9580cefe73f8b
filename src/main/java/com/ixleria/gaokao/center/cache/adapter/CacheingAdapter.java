/*
 * Draws a course tree for the caching screen and picks a row layout by node level: 1 for chapters,
 * 2 for units and 3 for courses. Each level has its own holder class, stored under its own view
 * tag. Each row shows the node's name plus a checkbox whose visibility follows the edit flag that
 * onEditClick toggles.
 */
package com.ixleria.gaokao.center.cache.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.treeview.TreeListViewAdapter;

import java.util.List;

public class CacheingAdapter<T> extends TreeListViewAdapter<T> {
	/**
	 * Starts false; while true, rows of every level show their checkbox.
	 */
	private boolean isEdit;

	public CacheingAdapter(ListView mTree, Context context,
			List<CourseNodeEntity> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		super(mTree, context, datas, defaultExpandLevel);
	}

	@Override
	public int getItemViewType(int position) {
		// The node's level serves as the view type and chooses both the layout and the holder in
		// getConvertView.
		return mNodes.get(position).getLevel();
	}

	@Override
	public View getConvertView(CourseNodeEntity node, int position,
			View convertView, ViewGroup parent) {
		ChapterHolder chapterHolder = null;
		UnitHolder unitHolder = null;
		CourseHolder courseHolder = null;
		int type = getItemViewType(position);
		if (convertView == null || convertView.getTag(R.string.chapter) == null || convertView.getTag(R.string.unit) == null || convertView.getTag(R.string.course) == null) {
			// Only levels 1 to 3 have a layout, and each new holder is stored under the tag key of
			// its level.
			switch (type) {
			case 1:
				convertView = mInflater.inflate(R.layout.cache_chapter_item,
						parent, false);
				chapterHolder = new ChapterHolder();
				chapterHolder.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				chapterHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(R.string.chapter, chapterHolder);
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.cache_unit_item,
						parent, false);
				unitHolder = new UnitHolder();
				unitHolder.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				unitHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(R.string.unit, unitHolder);
				break;
			case 3:
				convertView = mInflater.inflate(R.layout.cache_course_item,
						parent, false);
				courseHolder = new CourseHolder();
				courseHolder.label = (TextView) convertView
						.findViewById(R.id.id_treenode_label);
				courseHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				courseHolder.iv_remind_dot=(ImageView) convertView.findViewById(R.id.iv_remind_dot);
				courseHolder.play_btn_layout=(LinearLayout) convertView.findViewById(R.id.play_btn_layout);
				courseHolder.tv_download_state=(TextView) convertView.findViewById(R.id.tv_download_state);
				convertView.setTag(R.string.course, courseHolder);
				break;
			}
		} else {
			switch (type) {
			case 1:
				chapterHolder = (ChapterHolder) convertView
						.getTag(R.string.chapter);
				break;
			case 2:
				unitHolder = (UnitHolder) convertView.getTag(R.string.unit);
				break;
			case 3:
				courseHolder = (CourseHolder) convertView
						.getTag(R.string.course);
				break;
			}
		}

		// Binding sets only the label and the checkbox visibility, the same way for all three
		// levels.
		switch (type) {
		case 1:
			chapterHolder.label.setText(node.getName());
			if(isEdit){
				chapterHolder.cb.setVisibility(View.VISIBLE);
			}else{
				chapterHolder.cb.setVisibility(View.GONE);
			}
			break;
		case 2:
			unitHolder.label.setText(node.getName());
			if(isEdit){
				unitHolder.cb.setVisibility(View.VISIBLE);
			}else{
				unitHolder.cb.setVisibility(View.GONE);
			}
			break;
		case 3:
			courseHolder.label.setText(node.getName());
			if(isEdit){
				courseHolder.cb.setVisibility(View.VISIBLE);
			}else{
				courseHolder.cb.setVisibility(View.GONE);
			}
			break;
		}

		return convertView;
	}
	
	private class ChapterHolder {
		TextView label;
		CheckBox cb;
	}

	private class UnitHolder {
		TextView label;
		CheckBox cb;
	}

	private class CourseHolder {
		TextView label;
		CheckBox cb;
		ImageView iv_remind_dot;
		LinearLayout play_btn_layout;
		TextView tv_download_state;
	}
	
	/**
	 * Flips edit mode and redraws every row so the checkboxes show or hide together.
	 */
	public void onEditClick(){
		isEdit=!isEdit;
		notifyDataSetChanged();
	}
}
