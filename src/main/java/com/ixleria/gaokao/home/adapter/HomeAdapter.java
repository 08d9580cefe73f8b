/*
 * Binds a list of SubjectEntity values into home-screen cards, each showing the subject name, a
 * subject-specific logo and background colors, and a bottom status line. getView reuses rows
 * through a Holder stored as the view tag. It then calls setBg with the subject name and
 * setCourseState with the entity, and setCourseState uses setLock for every locked state. Because
 * rows are recycled, a row's look is fully reset only when its name and status codes match a known
 * case.
 */
package com.ixleria.gaokao.home.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.SubjectEntity;

import java.util.List;

public class HomeAdapter extends BaseAdapter {
	private Context context;
	/**
	 * May be null, which getCount treats as an empty list.
	 */
	private List<SubjectEntity> list;
	private LayoutInflater inflater;

	public HomeAdapter(Context context, List<SubjectEntity> list) {
		this.context = context;
		this.list = list;

		this.inflater = LayoutInflater.from(context);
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
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_home_item, parent,
					false);

			holder = new Holder();
			holder.layout_kecheng = (LinearLayout) convertView
					.findViewById(R.id.layout_kecheng);
			holder.layout_kecheng_state = (LinearLayout) convertView
					.findViewById(R.id.layout_kecheng_state);
			holder.iv_kecheng_logo = (ImageView) convertView
					.findViewById(R.id.iv_kecheng_logo);
			holder.tv_kecheng_name = (TextView) convertView
					.findViewById(R.id.tv_kecheng_name);
			holder.tv_kecheng_state = (TextView) convertView
					.findViewById(R.id.tv_kecheng_state);

			convertView.setTag(holder);
		} else {
			// Reused rows keep their old colors, icon and text until setBg and setCourseState
			// overwrite them.
			holder = (Holder) convertView.getTag();
		}
		SubjectEntity entity = list.get(position);
		holder.tv_kecheng_name.setText(entity.getName());
		setBg(holder.iv_kecheng_logo, holder.layout_kecheng,
				holder.layout_kecheng_state, entity.getName());
		setCourseState(holder.tv_kecheng_state, entity);
		return convertView;
	}

	class Holder {
		LinearLayout layout_kecheng;
		LinearLayout layout_kecheng_state;
		ImageView iv_kecheng_logo;
		TextView tv_kecheng_name;
		TextView tv_kecheng_state;
	}

	/**
	 * 设置课程的状态
	 * 
	 * @param buttomView
	 * @param subjectEntity
	 */
	public void setCourseState(TextView buttomView, SubjectEntity subjectEntity) {

		// The codes are compared as strings, so getAvailable, getExpired and getIsFinished must
		// not return null. Available "0", "2" and "3", and expired "1", each show the lock icon
		// with a status word. Available "1" with expired "0" picks a study label from
		// getIsFinished. A code outside these cases leaves the label as the recycled row had it.
		if (subjectEntity.getAvailable().equals("0")) {
			setLock(buttomView, "未购买");
		} else if (subjectEntity.getAvailable().equals("1")) {
			if (subjectEntity.getExpired().equals("0")) {
				// Clears any lock icon a recycled row may still carry, since setLock is the only
				// place that adds one.
				buttomView.setCompoundDrawables(null, null, null, null);
				if (subjectEntity.getIsFinished().equals("0")) {
					buttomView.setText("开始学习");
				} else if (subjectEntity.getIsFinished().equals("1")) {
					buttomView.setText("继续学习");
				} else if (subjectEntity.getIsFinished().equals("2")) {
					buttomView.setText("重新学习");
				}
			} else if (subjectEntity.getExpired().equals("1")) {
				setLock(buttomView, "已过期");
			}
		} else if (subjectEntity.getAvailable().equals("2")) {
			setLock(buttomView, "冻结");
		} else if (subjectEntity.getAvailable().equals("3")) {
			setLock(buttomView, "退课");
		}
	}

	public void setLock(TextView textView, String text) {

		Drawable drawable = context.getResources().getDrawable(
				R.drawable.ic_home_lock);
		// setCompoundDrawables draws with the drawable's own bounds, and the default zero bounds
		// would draw nothing, so the bounds are first set from its minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		textView.setCompoundDrawables(drawable, null, null, null);
		textView.setText(text);
	}

	/**
	 * Matches the name against a fixed set of subject names; each match sets the logo image, the
	 * card background and a separate color for the bottom status bar. A null or unknown name
	 * changes nothing, so a reused row keeps the previous subject's look.
	 */
	public void setBg(ImageView kechenglogo, View view, View buttomView,
			String name) {

		if (name != null) {
			if (name.equals("语文")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_yuwen);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.yuwen_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.yuwen_bottom_bg_color));
			} else if (name.equals("数学")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_shuxue);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.shuxue_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.shuxue_bottom_bg_color));
			} else if (name.equals("英语")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_yingyu);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.yingyu_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.yingyu_bottom_bg_color));
			} else if (name.equals("物理")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_wuli);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.wuli_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.wuli_bottom_bg_color));
			} else if (name.equals("化学")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_huaxue);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.huaxue_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.huaxue_bottom_bg_color));
			} else if (name.equals("生物")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_shengwu);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.shengwu_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.shengwu_bottom_bg_color));
			} else if (name.equals("政治")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_zhengzhi);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.zhengzhi_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.zhengzhi_bottom_bg_color));
			} else if (name.equals("地理")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_dili);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.dili_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.dili_bottom_bg_color));
			} else if (name.equals("历史")) {
				kechenglogo.setBackgroundResource(R.drawable.ic_home_lishi);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.lishi_bg_color));
				buttomView.setBackgroundColor(context.getResources().getColor(
						R.color.lishi_bottom_bg_color));
			}
		}
	}

}
