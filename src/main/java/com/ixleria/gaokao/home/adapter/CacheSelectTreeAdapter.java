/*
 * Adapter for a three-level checkbox tree of chapters, units and courses, where each node's level
 * picks its row layout and holder. Checkbox listeners push a new state down to descendants and up
 * to parents. They then report the number of selected courses to the OnAdapterSelectedListener,
 * tell the hosting CacheSelectActivity whether everything is selected, and redraw. selectAll,
 * isSelectedAll and getSelected walk the same tree through mNodes, and nodes whose download state
 * is not 0 are left out of both the all-selected test and the selection list. onEditClick toggles
 * whether the checkboxes show at all.
 */
package com.ixleria.gaokao.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.CacheSelectActivity;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.gaokao.home.treeview.TreeListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class CacheSelectTreeAdapter<T> extends TreeListViewAdapter<T> {

    /**
     * Told the selected-course count after every checkbox change; it must not be null, because the
     * listeners call it without a check.
     */
    private OnAdapterSelectedListener selectedListener;

    /**
     * Starts true, so checkboxes show until onEditClick is first called.
     */
    private boolean isEdit = true;
    private List<CourseNodeEntity> datas;

    /**
     * The context must be a CacheSelectActivity, because the checkbox listeners cast mContext to
     * it.
     */
    public CacheSelectTreeAdapter(ListView mTree, Context context,
                                  List<CourseNodeEntity> datas, int defaultExpandLevel, OnAdapterSelectedListener selectedListener)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel);
        this.selectedListener = selectedListener;
    }

    public interface OnAdapterSelectedListener {
        void onSelectedCount(int val);
    }

    /**
     * The node's depth doubles as the view type: 1 for chapters, 2 for units and 3 for courses,
     * matching the switches in getConvertView.
     */
    @Override
    public int getItemViewType(int position) {
        return mNodes.get(position).getLevel();
    }

    @Override
    public View getConvertView(final CourseNodeEntity node, int position, View convertView, ViewGroup parent) {
        ChapterHolder chapterHolder = null;
        UnitHolder unitHolder = null;
        CourseHolder courseHolder = null;
        int viewType = getItemViewType(position);
        // A recycled row is used only if it carries holders under all three tag keys; otherwise a
        // fresh row of the right layout is built and given its listener.
        if (convertView == null || convertView.getTag(R.string.chapter) == null || convertView.getTag(R.string.unit) == null || convertView.getTag(R.string.course) == null) {
            switch (viewType) {
                case 1:
                    convertView = mInflater.inflate(R.layout.cache_chapter_item, parent,
                            false);
                    chapterHolder = new ChapterHolder();
                    chapterHolder.icon = (ImageView) convertView
                            .findViewById(R.id.id_treenode_icon);
                    chapterHolder.label = (TextView) convertView
                            .findViewById(R.id.id_treenode_label);
                    chapterHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                    convertView.setTag(R.string.chapter, chapterHolder);
                    chapterHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Cascading down two levels keeps getSelected, which reads only
                            // courses, in step with the chapter box.
                            node.setChecked(isChecked);
                            List<CourseNodeEntity> childUnits = node.getChildren();
                            for (int i = 0; i < childUnits.size(); i++) {
                                childUnits.get(i).setChecked(isChecked);
                                List<CourseNodeEntity> childcourses = childUnits.get(i).getChildren();
                                for (int j = 0; j < childcourses.size(); j++) {
                                    childcourses.get(j).setChecked(isChecked);
                                }
                            }
                            // Counting happens after the cascade, so the listener gets the new
                            // total: checking a chapter with two units of three undownloaded
                            // courses each, starting from nothing selected, reports 6.
                            int selectCount = getSelected().size();
                            selectedListener.onSelectedCount(selectCount);

                            // Unchecking always turns select-all off; checking turns it on only
                            // once isSelectedAll finds every selectable node in mNodes checked.
                            if (isChecked == false) {
                                ((CacheSelectActivity) mContext).onSelectAll(false);
                            } else if (isSelectedAll(mNodes)) {
                                ((CacheSelectActivity) mContext).onSelectAll(true);
                            } else {
                                ((CacheSelectActivity) mContext).onSelectAll(false);
                            }
                            // Redraw so the child rows pick up their new checked states.
                            notifyDataSetChanged();
                        }
                    });
                    break;
                case 2:
                    convertView = mInflater.inflate(R.layout.cache_unit_item, parent,
                            false);
                    unitHolder = new UnitHolder();
                    unitHolder.icon = (ImageView) convertView
                            .findViewById(R.id.id_treenode_icon);
                    unitHolder.label = (TextView) convertView
                            .findViewById(R.id.id_treenode_label);
                    unitHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                    convertView.setTag(R.string.unit, unitHolder);

                    unitHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A unit cascades only down to its courses.
                            node.setChecked(isChecked);
                            List<CourseNodeEntity> childcourses = node.getChildren();
                            for (int i = 0; i < childcourses.size(); i++) {
                                childcourses.get(i).setChecked(isChecked);
                            }

                            // Unchecking a unit clears its chapter and select-all. Checking marks
                            // the chapter only when all of its undownloaded units are checked, and
                            // leaves the select-all state as it was.
                            if (isChecked == false) {
                                node.getParent().setChecked(isChecked);
                                ((CacheSelectActivity) mContext).onSelectAll(false);
                            } else {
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
                case 3:
                    convertView = mInflater.inflate(R.layout.select_cache_course_item, parent,
                            false);
                    courseHolder = new CourseHolder();
                    courseHolder.icon = (ImageView) convertView
                            .findViewById(R.id.id_treenode_icon);
                    courseHolder.label = (TextView) convertView
                            .findViewById(R.id.id_treenode_label);
                    courseHolder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                    convertView.setTag(R.string.course, courseHolder);
                    courseHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            node.setChecked(isChecked);
                            // Unchecking a course clears both its unit and its chapter, so no
                            // ancestor stays checked above an unchecked course. Checking marks the
                            // unit once all of its undownloaded sibling courses are checked,
                            // without going up to the chapter.
                            if (isChecked == false) {
                                node.getParent().setChecked(isChecked);
                                node.getParent().getParent().setChecked(isChecked);
                                ((CacheSelectActivity) mContext).onSelectAll(false);
                            } else {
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
            switch (viewType) {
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
        }
        // Binding runs for every row, new or reused, so label, checkbox visibility and checked
        // state are always set from the node.
        switch (viewType) {
            case 1:
                chapterHolder.label.setText(node.getName());
                if (isEdit) {
                    chapterHolder.cb.setVisibility(View.VISIBLE);
                } else {
                    chapterHolder.cb.setVisibility(View.GONE);
                }
                // An icon of -1 is skipped, leaving whatever image the row already shows.
                if (node.getIcon() != -1) {
                    chapterHolder.icon.setImageResource(node.getIcon());
                }
                // CompoundButton calls its listener when setChecked changes the state, so binding
                // a checked node into a fresh row runs the same cascade as a tap.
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
                // Courses already downloaded or downloading cannot be selected
                if (node.getDownloadState() != 0) {
                    // INVISIBLE rather than GONE keeps the checkbox's space in the row.
                    courseHolder.cb.setVisibility(View.INVISIBLE);
                }
                break;
        }
        return convertView;
    }

    /**
     * Flips checkbox visibility for every row. Checked states are kept, so hidden selections still
     * count in getSelected.
     */
    public void onEditClick() {
        isEdit = !isEdit;
        notifyDataSetChanged();
    }

    /**
     * The three holder types have the same fields but are stored under separate tag keys, one per
     * level.
     */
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

    private class CourseHolder {
        ImageView icon;
        TextView label;
        CheckBox cb;
    }

    /**
     * Sets the state on each mNodes entry, its children and its grandchildren, downloaded courses
     * included; getSelected and isSelectedAll later ignore those by download state. It does not
     * call the selection-count listener.
     */
    public void selectAll(boolean cd) {
        for (int i = 0; i < mNodes.size(); i++) {
            mNodes.get(i).setChecked(cd);
            List<CourseNodeEntity> child1 = mNodes.get(i).getChildren();
            for (int j = 0; j < child1.size(); j++) {
                child1.get(j).setChecked(cd);

                List<CourseNodeEntity> child2 = child1.get(j).getChildren();
                for (int k = 0; k < child2.size(); k++) {
                    child2.get(k).setChecked(cd);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns false for a null list and true for an empty one. Nodes with a download state other
     * than 0 are skipped: for courses in states 0, 0 and 1 where only the first two are checked,
     * the result is true. A single unchecked state-0 node returns false at once.
     */
    public boolean isSelectedAll(List<CourseNodeEntity> list) {
        boolean isSelect = false;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                CourseNodeEntity courseNodeEntity = list.get(i);
                if (courseNodeEntity.getDownloadState() == 0) {
                    if (!courseNodeEntity.isChecked()) {
                        return isSelect;
                    }
                }
            }
            isSelect = true;
        }
        return isSelect;
    }

    /**
     * Collects nodes exactly two levels below each mNodes entry, which for a chapter are its
     * courses, keeping only checked ones with download state 0; units and chapters are never
     * returned.
     */
    public List<CourseNodeEntity> getSelected() {
        List<CourseNodeEntity> mlist = new ArrayList<CourseNodeEntity>();

        for (int i = 0; i < mNodes.size(); i++) {
            List<CourseNodeEntity> child1 = mNodes.get(i).getChildren();
            for (int j = 0; j < child1.size(); j++) {
                List<CourseNodeEntity> child2 = child1.get(j).getChildren();
                for (int k = 0; k < child2.size(); k++) {
                    if (child2.get(k).getDownloadState() == 0 && child2.get(k).isChecked()) {
                        mlist.add(child2.get(k));
                    }
                }
            }
        }
        return mlist;
    }
}
