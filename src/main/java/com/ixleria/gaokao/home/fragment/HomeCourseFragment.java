/*
 * Shows the user's subjects in a grid and opens PlayActivity for the subject that is tapped. The
 * subject list comes from the fragment arguments and is shared by the adapter and the click
 * handler, so a grid position indexes straight into it.
 */
package com.ixleria.gaokao.home.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.PlayActivity;
import com.ixleria.gaokao.home.adapter.HomeAdapter;
import com.ixleria.gaokao.home.entity.SubjectEntity;
import com.ixleria.gaokao.utils.CommonUtils;

import java.util.List;

import net.ixleria.koolearnvideolib.VideoInfo;

/**
 * 我的课程
 * 
 */
public class HomeCourseFragment extends Fragment implements AdapterView.OnItemClickListener {

	private GridView mGridView;
	private HomeAdapter homeAdapter;
	private List<SubjectEntity> subjectList;
	

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		Bundle arguments = getArguments();
		// The list must be supplied under "subjectList". The same instance backs the adapter and
		// is indexed in onItemClick.
		subjectList = (List<SubjectEntity>)arguments.getSerializable("subjectList");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ft_home_course, container, false);
		init(view);
		return view;

	}

	private void init(View view) {

		
		
		mGridView = (GridView) view.findViewById(R.id.home_gridView);
		mGridView.setOnItemClickListener(this);
		homeAdapter = new HomeAdapter(getActivity(), subjectList);
		mGridView.setAdapter(homeAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position is used directly as an index into subjectList, because the adapter was
		// built from that same list.
		SubjectEntity subjectEntity = subjectList.get(position);
		Intent intent = new Intent();
		intent.setClass(getActivity(), PlayActivity.class);
		intent.putExtra("subjectEntity", subjectEntity);
		// Video library extras go with the subject: the status bar height as the title bar value,
		// a VideoInfo with autoplay turned off, and the title flag set to false.
		intent.putExtra("VIDEOLIB_VideoTitleBar", CommonUtils.getStatusBarHeight(getActivity()));
		VideoInfo mVideoInfo = new VideoInfo();
		mVideoInfo.setAutoPlay(false);
		intent.putExtra("VIDEOLIB_VideoInfo",mVideoInfo);
		intent.putExtra("VIDEOLIB_SHOWTITLE_FLAG", false);
		this.startActivity(intent);
	}

}
