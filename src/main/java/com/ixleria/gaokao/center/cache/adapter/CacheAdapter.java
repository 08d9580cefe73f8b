/*
 * Binds the subject rows of the cache screen. Each row shows the subject's name, its cached,
 * caching and failed counts and its size in M, with colours chosen by subject name. Each row has a
 * checkbox, hidden by default and shown through visableCheckbox. Each toggle writes the row's
 * entity and reports to the host MyCacheActivity whether every subject is now checked. Selection
 * lives only in the entities' checked flags, which selectedAll, isSelectAll and getSelected write
 * or read.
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
import com.ixleria.gaokao.center.cache.MyCacheActivity;
import com.ixleria.gaokao.home.entity.SubjectEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的缓存学科列表适配器
 */
public class CacheAdapter extends BaseAdapter {
	private Context context;
	private List<SubjectEntity> list;
	private LayoutInflater inflater;
	/**
	 * True means the checkboxes are hidden; it starts true, so rows first appear without selection
	 * controls.
	 */
	private boolean isInVisableCheckbox=true;
	
	class Holder {
		LinearLayout layout_kemu;
		RelativeLayout layout_cache_kemu_title;
		CheckBox cb_kemu;
		TextView tv_kemu_name;
		TextView tv_yihuancun_count;
		TextView tv_zhengzaihuncun_count;
		TextView tv_huncunshibai_count;
		TextView tv_zhanyongkongjian_size;
	}
	
	public CacheAdapter(Context context,List<SubjectEntity> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_cache_item, parent, false);
			holder = new Holder();
			holder.layout_kemu = (LinearLayout) convertView.findViewById(R.id.layout_kemu);
			holder.layout_cache_kemu_title = (RelativeLayout) convertView.findViewById(R.id.layout_cache_kemu_title);
			holder.cb_kemu = (CheckBox) convertView.findViewById(R.id.cb_kemu);
			
			holder.tv_kemu_name = (TextView) convertView.findViewById(R.id.tv_kemu_name);
			holder.tv_yihuancun_count = (TextView) convertView.findViewById(R.id.tv_yihuancun_count);
			holder.tv_zhengzaihuncun_count = (TextView) convertView.findViewById(R.id.tv_zhengzaihuncun_count);
			holder.tv_huncunshibai_count = (TextView) convertView.findViewById(R.id.tv_huncunshibai_count);
			holder.tv_zhanyongkongjian_size = (TextView) convertView.findViewById(R.id.tv_zhanyongkongjian_size);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final SubjectEntity subjectEntity = list.get(position);
		// The new listener is set before setChecked, so a callback fired while rebinding a
		// recycled row writes into this row's entity, not the one the view showed before. The
		// context must be a MyCacheActivity, since the callback casts it.
		holder.cb_kemu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 subjectEntity.setChecked(isChecked);
				 if(isChecked){
					 // Checking reports select-all only when every subject is now checked;
					 // unchecking always clears it.
					 if(isSelectAll()){
						 ((MyCacheActivity)context).setSelectAll(true);
					 }else{
						 ((MyCacheActivity)context).setSelectAll(false);
					 }
				 }else{
					 ((MyCacheActivity)context).setSelectAll(false);
				 }
			}
		});
		if(isInVisableCheckbox){
			holder.cb_kemu.setVisibility(View.GONE);
		}else{
			holder.cb_kemu.setVisibility(View.VISIBLE);
		}
		holder.cb_kemu.setChecked(subjectEntity.isChecked());
		
		holder.tv_kemu_name.setText(subjectEntity.getName());
		holder.tv_yihuancun_count.setText(subjectEntity.getHadCacheCount());
		holder.tv_zhengzaihuncun_count.setText(subjectEntity.getCacheingCount());
		holder.tv_huncunshibai_count.setText(subjectEntity.getCacheFailedCount());
		// The size text gets an M suffix, so a size of "15" reads 15M.
		holder.tv_zhanyongkongjian_size.setText(subjectEntity.getFileSize()+"M");
		setBg(holder.layout_kemu,holder.layout_cache_kemu_title,subjectEntity.getName());
		return convertView;
	}

	/**
	 * Matches the nine subject names exactly; any other name, or null, leaves both backgrounds as
	 * they are.
	 */
	public void setBg(ViewGroup layout_kemu,ViewGroup layout_kemu_title,String name) {
		if (name != null) {
			if (name.equals("语文")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_yuwen_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.yuwen_bg_color));
			} else if (name.equals("数学")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_shuxue_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.shuxue_bg_color));
			} else if (name.equals("英语")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_yingyu_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.yingyu_bg_color));
			} else if (name.equals("物理")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_wuli_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.wuli_bg_color));
			} else if (name.equals("化学")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_huaxue_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.huaxue_bg_color));
			} else if (name.equals("生物")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_shengwu_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.shengwu_bg_color));
			} else if (name.equals("政治")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_zhengzhi_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.zhengzhi_bg_color));
			} else if (name.equals("地理")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_dili_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.dili_bg_color));
			} else if (name.equals("历史")) {
				layout_kemu.setBackgroundResource(R.drawable.cache_lishi_frame);
				layout_kemu_title.setBackgroundColor(context.getResources().getColor(R.color.lishi_bg_color));
			}
		}

	}

	/**
	 * Stores the inverse flag and redraws every row so all checkboxes appear or disappear
	 * together.
	 */
	public void visableCheckbox(boolean visable){
		isInVisableCheckbox=!visable;
		this.notifyDataSetChanged();
	}
	public void selectedAll(boolean isChecked){
		for(int i=0;i<list.size();i++){
			SubjectEntity subjectEntity=list.get(i);
			subjectEntity.setChecked(isChecked);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Stops at the first unchecked subject; an empty list counts as all selected.
	 */
	public boolean isSelectAll(){
		boolean isSelectAll=true;
		for(int i=0;i<list.size();i++){
			SubjectEntity subjectEntity=list.get(i);
			if(!subjectEntity.isChecked()){
				isSelectAll=false;
				break;
			}
		}
		return isSelectAll;
	}
	
	/**
	 * Returns null only for a null list; otherwise a new list of the checked subjects in display
	 * order, empty when none is checked.
	 */
	public List<SubjectEntity> getSelected(){
		if(list==null)
			return null;
		List<SubjectEntity> selectedList=new ArrayList<SubjectEntity>();
		for(int i=0;i<list.size();i++){
			SubjectEntity subjectEntity=list.get(i);
			if(subjectEntity.isChecked()){
				selectedList.add(subjectEntity);
			}
		}
		return selectedList;
	}
}
