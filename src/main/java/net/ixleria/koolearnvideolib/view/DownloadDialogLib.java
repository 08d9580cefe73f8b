/*
 * Non-cancelable progress dialog whose public bar and text the caller updates directly.
 */
package net.ixleria.koolearnvideolib.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ixleria.koolearnvideolib.R;

/**
 * 检测、下载解码库时显示的进度对话框，不可取消。
 */
public class DownloadDialogLib extends Dialog {

	public ProgressBar mProgressBar;
	public TextView mTextView;

	public DownloadDialogLib(Activity context) {
		super(context);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_dialog_lib);
		setCancelable(false);
		mProgressBar = (ProgressBar) findViewById(R.id.lib_download_progress);
		mTextView = (TextView) findViewById(R.id.lib_download_text);
	}
}
