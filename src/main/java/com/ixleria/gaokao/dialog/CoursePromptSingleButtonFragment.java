/*
 * Hides the cancel button so only the confirm button remains, which is why onNegative stays empty.
 */
package com.ixleria.gaokao.dialog;

import android.view.View;

/**
 * 单按钮提示框（见 Utils.showSingleButtonFragment），监听可为 null
 */
public class CoursePromptSingleButtonFragment extends PromptDialogFragment {

	private CourseDialogListener listener;

	public interface CourseDialogListener {
		void doPositive();
	}

	public void setListener(CourseDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void initView() {
		// With the negative button gone, the Back key or a tap outside the dialog still closes it
		// without any callback.
		btn_negative.setVisibility(View.GONE);
	}

	@Override
	protected void onPositive() {
		if (listener != null) {
			listener.doPositive();
		}
	}

	@Override
	protected void onNegative() {
	}
}
