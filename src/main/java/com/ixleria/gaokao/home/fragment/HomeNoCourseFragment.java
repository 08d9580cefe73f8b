/*
 * Shows the shared prompt layout with the home no-course text. Unlike the failure prompts it
 * registers no click listener, so tapping it does nothing and there is no retry.
 */
package com.ixleria.gaokao.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixleria.gaokao.R;

/**
 * 首页：当前城市和文理下没有科目
 */
public class HomeNoCourseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_prompt, container, false);
		((TextView) view.findViewById(R.id.tv_fragment_msg)).setText(R.string.home_nocourse_msg);
		return view;
	}
}
