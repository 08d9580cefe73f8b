/*
 * A dialog with no title that only shows a loading layout and has no callbacks.
 */
package com.ixleria.gaokao.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixleria.gaokao.R;

/**
 * 请求网络时的加载框
 */
public class LoadingFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_loading, container, false);
	}

	/** 这一版 support 库的 DialogFragment 没有此方法：移除自身，状态已保存时也提交 */
	public void dismissAllowingStateLoss() {
		// getFragmentManager is null after the fragment is detached, so the removal is skipped
		// instead of throwing.
		if (getFragmentManager() != null) {
			// Removing the fragment in a transaction is what closes the dialog here; dismiss() is
			// not called.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
