/*
 * Reuses the generic prompt layout and fills its message with the no-cache text; it keeps no state
 * and has no callbacks.
 */
package com.ixleria.gaokao.center.cache.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixleria.gaokao.R;

/**
 * 缓存管理：没有正在缓存或已缓存的课程
 */
public class NoCacheFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_prompt, container, false);
		((TextView) view.findViewById(R.id.tv_fragment_msg)).setText(R.string.no_cache_msg);
		return view;
	}
}
