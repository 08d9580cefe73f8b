/*
 * A plain two-button confirmation. initView adds nothing, so all its text comes from the arguments
 * and the layout defaults.
 */
package com.ixleria.gaokao.dialog;

/**
 * 删除所选缓存的确认框，消息由参数 "msg" 给出（见 Utils.showCleanCourseFragment）
 */
public class CleanCourseCacheDialogFragment extends PromptDialogFragment {

	private CleanCourseCacheDialogListener listener;

	public interface CleanCourseCacheDialogListener {
		void doPositive();

		void doNegative();
	}

	public void setListener(CleanCourseCacheDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void onPositive() {
		// setListener must be called first, because there is no null check here.
		listener.doPositive();
	}

	@Override
	protected void onNegative() {
		listener.doNegative();
	}
}
