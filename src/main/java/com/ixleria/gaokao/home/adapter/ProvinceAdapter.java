/*
 * An adapter that reads the province list from addressEntity on every call instead of copying it.
 * Changes to that list or to the default city therefore appear after notifyDataSetChanged. Each
 * cell is a single TextView whose colours show whether it is the current city.
 */
package com.ixleria.gaokao.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.ProvinceEntity;
import com.ixleria.gaokao.home.entity.SwitchAddressEntity;

import java.util.List;

/**
 * 地址选择的省市格子，按列表顺序；与 addressEntity 当前默认城市相同的格子高亮
 */
public class ProvinceAdapter extends BaseAdapter {
	private SwitchAddressEntity addressEntity;
	private Context context;
	private LayoutInflater inflater;

	public ProvinceAdapter(SwitchAddressEntity addressEntity, Context context) {
		this.addressEntity = addressEntity;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	private List<ProvinceEntity> getList() {
		return addressEntity.getProvinceList();
	}

	@Override
	public int getCount() {
		return getList().size();
	}

	@Override
	public Object getItem(int position) {
		return getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_province, parent, false);
		}
		// The root of the item_province layout must itself be a TextView, because the recycled
		// view is cast directly.
		TextView tv_province = (TextView) convertView;
		ProvinceEntity entity = getList().get(position);
		tv_province.setText(entity.getProvinceName());
		// Compares the int ID as text with the default city string: ID 110100 matches "110100",
		// and a null default city selects no cell.
		boolean selected = String.valueOf(entity.getId()).equals(addressEntity.getDefaultCity());
		// Both colours are set on every bind, because a recycled view may still carry the
		// highlight of an earlier cell.
		tv_province.setBackgroundColor(selected ? context.getResources().getColor(R.color.font_blue) : Color.rgb(0xEE, 0xEE, 0xEE));
		tv_province.setTextColor(selected ? Color.WHITE : Color.rgb(0x33, 0x33, 0x33));
		return convertView;
	}
}
