/*
 * Renders the course tree in a ListView, with a separate row layout for each node level: level 1
 * uses chapter_item, 2 uses unit_item and 3 uses course_item. getItemViewType returns the node's
 * level, and getConvertView uses that level three times. It picks a holder from a recycled view,
 * inflates a new row with its holder, and binds the node's icon and name. Each holder type is
 * stored on its row under its own tag key: R.string.chapter, R.string.unit or R.string.course.
 */
package com.ixleria.gaokao.home.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;

import java.util.List;

public class SimpleTreeAdapter<T> extends TreeListViewAdapter<T>
{
	public SimpleTreeAdapter(ListView tree, Context context,
			List<CourseNodeEntity> datas,
			int defaultExpandLevel) throws IllegalArgumentException,
			IllegalAccessException {
		super(tree, context, datas, defaultExpandLevel);
	}

	@Override
	public int getItemViewType(int position) {
		// With the level as view type, ListView recycles rows only between nodes of the same
		// level.
		return mNodes.get(position).getLevel();
	}

	@Override
	public View getConvertView(CourseNodeEntity node, int position, View convertView,
			ViewGroup parent)
	{
		ChapterHolder chapterHolder = null;
		UnitHolder unitHolder = null;
		CourseHolder courseHolder = null;
		int number = getItemViewType(position);
		// A recycled view is reused only when it carries holders under all three tag keys;
		// otherwise a fresh row is inflated for the level.
		if (convertView != null && convertView.getTag(R.string.chapter) != null && convertView.getTag(R.string.unit) != null && convertView.getTag(R.string.course) != null) {
			switch (number) {
			case 1:
				chapterHolder = (ChapterHolder) convertView.getTag(R.string.chapter);
				break;

			case 2:
				unitHolder = (UnitHolder) convertView.getTag(R.string.unit);
				break;
			case 3:
				courseHolder = (CourseHolder) convertView.getTag(R.string.course);
				break;
			}
			
		}else{
			switch (number) {
			case 1:
				convertView = mInflater.inflate(R.layout.chapter_item, parent, false);
				chapterHolder = new ChapterHolder();
				chapterHolder.icon = (ImageView) convertView.findViewById(R.id.id_treenode_icon);
				chapterHolder.label = (TextView) convertView.findViewById(R.id.id_treenode_label);
				convertView.setTag(R.string.chapter, chapterHolder);
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.unit_item, parent, false);
				unitHolder = new UnitHolder();
				unitHolder.icon = (ImageView) convertView.findViewById(R.id.id_treenode_icon);
				unitHolder.label = (TextView) convertView.findViewById(R.id.id_treenode_label);
				convertView.setTag(R.string.unit, unitHolder);
				break;
			case 3:
				convertView = mInflater.inflate(R.layout.course_item, parent, false);
				courseHolder = new CourseHolder();
				courseHolder.icon = (ImageView) convertView.findViewById(R.id.id_treenode_icon);
				courseHolder.label = (TextView) convertView.findViewById(R.id.id_treenode_label);
				courseHolder.iv_remind_dot = (ImageView)convertView.findViewById(R.id.iv_remind_dot);
				courseHolder.play_btn_layout = (FrameLayout)convertView.findViewById(R.id.play_btn_layout);
				courseHolder.tv_download_state = (TextView)convertView.findViewById(R.id.tv_download_state);
				convertView.setTag(R.string.course, courseHolder);
				break;
			}
			
		}
		// For a level outside 1 to 3, no case runs here or above, and the view passed in is
		// returned unchanged, which may be null.
		switch (number) {
		case 1:
			// An icon of -1 leaves the image as inflated, or as set on an earlier bind.
			if(node.getIcon() != -1)
				chapterHolder.icon.setImageResource(node.getIcon());
			chapterHolder.label.setText(node.getName());
			break;
		case 2:
			if (node.getIcon() != -1)
				unitHolder.icon.setImageResource(node.getIcon());
			unitHolder.label.setText(node.getName());
			break;
		case 3:
			if (node.getIcon() != -1)
				courseHolder.icon.setImageResource(node.getIcon());
			// Checked course nodes get the font_blue label colour; this branch is the only place
			// that colour is set.
			if(node.isChecked()){
				courseHolder.label.setTextColor(mContext.getResources().getColor(R.color.font_blue));
			}
			courseHolder.label.setText(node.getName());
			break;
		}

		return convertView;
	}

	/**
	 * Caches a chapter row's label and icon, so they are looked up once per inflated row.
	 */
	private class ChapterHolder{
		TextView label;
		ImageView icon;
	}
	private class UnitHolder{
		TextView label;
		ImageView icon;
	}

	/**
	 * Course rows also keep the remind dot, play-button area and download-state text from
	 * course_item; binding sets only the icon, colour and name.
	 */
	private class CourseHolder{
		TextView label;
		ImageView icon;
		ImageView iv_remind_dot;
		FrameLayout play_btn_layout;
		TextView tv_download_state;
	}
}
