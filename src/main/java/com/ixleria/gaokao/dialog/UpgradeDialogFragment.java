/*
 * Fills the shared prompt from an AppEntity argument: a title with the version, the description as
 * the message, and upgrade and later buttons.
 */
package com.ixleria.gaokao.dialog;

import android.view.View;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.AppEntity;

/**
 * 新版本提示，参数 "entity" 是 AppEntity。强制升级（forceUpdateStatus 为 2）时只有升级按钮。
 */
public class UpgradeDialogFragment extends PromptDialogFragment {

	private UpgradeDialogListener listener;

	public interface UpgradeDialogListener {
		void go();

		void cancel(boolean isIgnore);
	}

	public void setListener(UpgradeDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void initView() {
		// Needs arguments that hold an "entity" AppEntity; without arguments getArguments()
		// returns null and this line throws.
		AppEntity entity = (AppEntity) getArguments().getSerializable("entity");
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(getString(R.string.upgrade_title, entity.getSysVersion()));
		tv_msg.setText(entity.getDescription());
		btn_positive.setText(R.string.upgrade_go);
		btn_negative.setText(R.string.upgrade_later);
		if (entity.forceUpdateStatus == 2) {
			// Not cancelable, so Back and taps outside cannot close the forced dialog.
			setCancelable(false);
			btn_negative.setVisibility(View.GONE);
		} else {
			cb.setVisibility(View.VISIBLE);
			cb.setText(R.string.upgrade_ignore);
		}
	}

	@Override
	protected void onPositive() {
		listener.go();
	}

	@Override
	protected void onNegative() {
		// In the forced case the negative button is hidden, so this only runs for optional
		// upgrades, where cb is visible.
		listener.cancel(cb.isChecked());
	}
}
