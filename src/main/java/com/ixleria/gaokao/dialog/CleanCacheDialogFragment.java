/*
 * A confirmation dialog for clearing the cache. It shows the shared checkbox and passes its state
 * to the listener when the user confirms.
 */
package com.ixleria.gaokao.dialog;

import android.view.View;

import com.ixleria.gaokao.R;

/**
 * 清除缓存确认，可选同时清除已缓存的视频
 */
public class CleanCacheDialogFragment extends PromptDialogFragment {

	private CleanCacheDialogListener listener;

	public interface CleanCacheDialogListener {
		void doPositive(boolean isCleanVideo);

		void doNegative();
	}

	public void setListener(CleanCacheDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void initView() {
		tv_msg.setText(R.string.cleancache_msg);
		cb.setVisibility(View.VISIBLE);
		cb.setText(R.string.cleancache_video);
	}

	@Override
	protected void onPositive() {
		// setListener must be called before a button is pressed, because listener is not checked
		// for null.
		listener.doPositive(cb.isChecked());
	}

	@Override
	protected void onNegative() {
		// The cancel path gets no checkbox state.
		listener.doNegative();
	}
}
