/*
 * Shows the shared prompt layout with the stage no-course text. Unlike the failure prompts it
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
 * 播放页：当前学段没有课程
 */
public class StageNoCourseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_prompt, container, false);
		((TextView) view.findViewById(R.id.tv_fragment_msg)).setText(R.string.stage_nocourse_msg);
		return view;
	}
}
