/*
 * Lists the stages of one subject, one row per StageEntity, showing its name, three cache counts
 * and its size. Each row's frame and title are colored by the subject name given at construction.
 * Checkboxes stay hidden until visableCheckbox(true). Toggling one writes the entity's checked
 * flag and tells the hosting SubjectStageCacheActivity, reached by casting the context, whether
 * every stage is now checked. selectedAll, isSelectAll and getSelected read and write those same
 * flags, so the entities hold all selection state.
 */
package com.ixleria.gaokao.center.cache.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.cache.SubjectStageCacheActivity;
import com.ixleria.gaokao.home.entity.StageEntity;

import java.util.ArrayList;
import java.util.List;

public class SubjectStageCacheAdapter extends BaseAdapter {
	private Context context;
	private List<StageEntity> list;
	private LayoutInflater inflater;
	private  String name;
	/**
	 * Starts true, so checkboxes are hidden until the activity calls visableCheckbox(true).
	 */
	private boolean isInVisableCheckbox = true;
	
	/**
	 * context must be a SubjectStageCacheActivity, since the checkbox listener casts it to report
	 * select-all.
	 */
	public SubjectStageCacheAdapter(Context context, List<StageEntity> list,String name) {
		this.context = context;
		this.list = list;
		this.name = name;
		inflater = LayoutInflater.from(context);
	}
	
	

	@Override
	public int getCount() {
		// A null list gives an empty view rather than an error.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed through getItem or getItemId; the entity for a row is
		// list.get(position).
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Rows are recycled, so the holder keeps the view lookups made once at inflation.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_subject_cache_item, parent, false);
			holder = new Holder();
			holder.layout_stage = (LinearLayout) convertView.findViewById(R.id.layout_stage);
			holder.layout_cache_stage_title = (RelativeLayout) convertView.findViewById(R.id.layout_cache_stage_title);
			holder.cb_stage = (CheckBox) convertView.findViewById(R.id.cb_stage);
			holder.tv_stage_name = (TextView) convertView.findViewById(R.id.tv_stage_name);
			holder.tv_yihuancun_count = (TextView) convertView.findViewById(R.id.tv_yihuancun_count);
			holder.tv_zhengzaihuncun_count = (TextView) convertView.findViewById(R.id.tv_zhengzaihuncun_count);
			holder.tv_huncunshibai_count = (TextView) convertView.findViewById(R.id.tv_huncunshibai_count);
			holder.tv_zhanyongkongjian_size = (TextView) convertView.findViewById(R.id.tv_zhanyongkongjian_size);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		final StageEntity stageEntity = list.get(position);
		// The listener is replaced before setChecked below. If the recycled box then changes
		// state, the callback writes to this row's entity instead of the one the view showed
		// before. That callback only stores the entity's own value and refreshes the activity's
		// select-all state.
		holder.cb_stage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				stageEntity.setChecked(isChecked);
				// Checking recomputes select-all over the whole list. Unchecking can only make it
				// false, so no scan is needed.
				if (isChecked) {
					//如果是true需要查看是否是全选
					boolean selectAll = isSelectAll();
					if (selectAll) {
						((SubjectStageCacheActivity)context).setSelectAll(true);
					}else {
						((SubjectStageCacheActivity)context).setSelectAll(false);
					}
				}else {
					((SubjectStageCacheActivity)context).setSelectAll(false);
				}
			}
		});
		/**
		 * 设置checkbox
		 */
		holder.cb_stage.setChecked(stageEntity.isChecked());
		/**
		 * 如果是不需要显示checkbox的话也是 设置visable
		 */
		if (isInVisableCheckbox) {
			holder.cb_stage.setVisibility(View.GONE);
		}else {
			holder.cb_stage.setVisibility(View.VISIBLE);
		}
		
		holder.tv_stage_name.setText(stageEntity.getName());
		holder.tv_yihuancun_count.setText(stageEntity.getHadCacheCount());
		holder.tv_zhengzaihuncun_count.setText(stageEntity.getCacheingCount());
		holder.tv_huncunshibai_count.setText(stageEntity.getCacheFailedCount());
		// The size is shown with an M suffix, so 12 shows as "12M".
		holder.tv_zhanyongkongjian_size.setText(stageEntity.getFileSize() + "M");
		setBg(holder.layout_stage, holder.layout_cache_stage_title, name);
		return convertView;
	}
	//设置不同科目的背景
	public void setBg(ViewGroup layout_kemu,ViewGroup layout_kemu_title, String name){
		// Every row of one adapter uses the same name, so all rows share a frame and title color.
		// A null name, or one outside the nine listed, leaves the backgrounds unchanged.
		if (name != null) {
			if (name.equals("语文")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_yuwen_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.yuwen_bg_color));
			}else if (name.equals("数学")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_shuxue_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.shuxue_bg_color));
			}else if (name.equals("英语")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_yingyu_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.yingyu_bg_color));
			}else if (name.equals("物理")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_wuli_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.wuli_bg_color));
			}else if (name.equals("化学")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_huaxue_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.huaxue_bg_color));
			}else if (name.equals("生物")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_shengwu_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.shengwu_bg_color));
			}else if (name.equals("政治")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_zhengzhi_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.zhengzhi_bg_color));
			}else if (name.equals("地理")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_dili_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.dili_bg_color));
			}else if (name.equals("历史")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_lishi_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.lishi_bg_color));
			}
		}
	}

	class Holder {
		LinearLayout layout_stage;
		RelativeLayout layout_cache_stage_title;
		CheckBox cb_stage;
		TextView tv_stage_name;
		TextView tv_yihuancun_count;
		TextView tv_zhengzaihuncun_count;
		TextView tv_huncunshibai_count;
		TextView tv_zhanyongkongjian_size;
	}
	
	/**
	 * activity传参，决定是否需要显示checkbox
	 * @param visable
	 */
	public void visableCheckbox(boolean visable){
		// Stored inverted, so visableCheckbox(true) sets the flag to false and shows the boxes.
		isInVisableCheckbox = !visable;
		notifyDataSetChanged();
	}
	
	/**
	 * Sets every entity's flag and redraws; list must not be null here.
	 */
	public void selectedAll(boolean isChecked){
		for (int i = 0; i < list.size(); i++) {
			StageEntity stageEntity = list.get(i);
			stageEntity.setChecked(isChecked);
		}
		notifyDataSetChanged();
	}
	//判断是否全选
	public boolean isSelectAll(){
		// Starts true, so an empty list counts as fully selected.
		boolean isSelectAll = true;
		for (int i = 0; i < list.size(); i++) {
			StageEntity stageEntity = list.get(i);
			if (!stageEntity.isChecked()) {
				isSelectAll = false;
				break;
			}
		}
		return isSelectAll;
	}
	/**
	 * 获取被选中的集合
	 * @return
	 */
	public List<StageEntity> getSelected(){
		// Returns null only when list is null; otherwise a new list, which is empty if nothing is
		// checked.
		List<StageEntity> selectedList = null;
		if (list==null) {
			selectedList = null;
		}else {
			selectedList = new ArrayList<StageEntity>();
			for (int i = 0; i < list.size(); i++) {
				StageEntity stageEntity = list.get(i);
				if (stageEntity.isChecked()) {
					selectedList.add(stageEntity);
				}
			}
		}
		return selectedList;
	}
}
