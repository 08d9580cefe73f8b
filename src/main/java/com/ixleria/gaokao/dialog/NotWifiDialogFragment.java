/*
 * Shows the shared checkbox with a "remember" label and reports its state through go. cancel gets
 * no checkbox state.
 */
package com.ixleria.gaokao.dialog;

import android.view.View;

import com.ixleria.gaokao.R;

/**
 * 非WiFi网络时的确认框，带“记住选择”（见 Utils.showNotWifiFragment）
 */
public class NotWifiDialogFragment extends PromptDialogFragment {

	private NotWifiDialogListener listener;

	public interface NotWifiDialogListener {
		void go(boolean isSelected);

		void cancel();
	}

	public void setListener(NotWifiDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void initView() {
		cb.setVisibility(View.VISIBLE);
		cb.setText(R.string.notwifi_remember);
	}

	@Override
	protected void onPositive() {
		// setListener must be called before the dialog is shown, because a null listener throws
		// here.
		listener.go(cb.isChecked());
	}

	@Override
	protected void onNegative() {
		listener.cancel();
	}
}
