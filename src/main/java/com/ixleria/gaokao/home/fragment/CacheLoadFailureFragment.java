/*
 * Shows the shared prompt layout with the load-failure text; tapping anywhere on it asks the host
 * activity to retry the cache tree load.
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
 * 缓存选课的课程树加载失败，点击屏幕让宿主重试
 */
public class CacheLoadFailureFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_prompt, container, false);
		((TextView) view.findViewById(R.id.tv_fragment_msg)).setText(R.string.load_failure_msg);
		// The whole root view takes the click, not just the message text.
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		((CacheSelectFragment.OnCacheSelectedListener) getActivity()).onReTry();
	}
}
