/*
 * Inflates the shared prompt layout, binds its five views to protected fields and applies the
 * optional text arguments. It then calls initView so a subclass can override those texts and the
 * visibility of views. Button clicks pass through onClick to the subclass hooks, so subclasses
 * only implement the three abstract methods.
 */
package com.ixleria.gaokao.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixleria.gaokao.R;

/**
 * 本包提示框的公共部分（布局 dialog_prompt）：标题、消息、可选的复选框、确定与取消按钮。
 * 参数 "msg"、"positive"、"negative" 是字符串资源ID，0 表示用布局里的默认文字。
 * 点按钮先关闭提示框，再回调 onPositive 或 onNegative。
 */
public abstract class PromptDialogFragment extends DialogFragment implements View.OnClickListener {

	protected TextView tv_title;
	protected TextView tv_msg;
	protected CheckBox cb;
	protected Button btn_positive;
	protected Button btn_negative;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE removes the dialog's own title bar; subclasses show tv_title from the
		// layout when they need a title.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_prompt, container, false);
		tv_title = (TextView) view.findViewById(R.id.tv_dialog_title);
		tv_msg = (TextView) view.findViewById(R.id.tv_dialog_msg);
		cb = (CheckBox) view.findViewById(R.id.cb_dialog);
		btn_positive = (Button) view.findViewById(R.id.btn_dialog_positive);
		btn_negative = (Button) view.findViewById(R.id.btn_dialog_negative);
		btn_positive.setOnClickListener(this);
		btn_negative.setOnClickListener(this);
		// Without arguments, every view keeps the text from its layout.
		Bundle arguments = getArguments();
		if (arguments != null) {
			// Bundle.getInt returns 0 for a missing key, so any of the three arguments can be left
			// out.
			setText(tv_msg, arguments.getInt("msg"));
			setText(btn_positive, arguments.getInt("positive"));
			setText(btn_negative, arguments.getInt("negative"));
		}
		// initView runs after the argument texts are applied, so whatever a subclass sets there
		// wins over them.
		initView();
		return view;
	}

	private static void setText(TextView view, int resId) {
		if (resId != 0) {
			view.setText(resId);
		}
	}

	/** 子类在这里设置自己的文字与可见性 */
	protected abstract void initView();

	protected abstract void onPositive();

	protected abstract void onNegative();

	@Override
	public void onClick(View v) {
		dismiss();
		// Only the two buttons have this listener, so any view other than btn_positive is the
		// negative button.
		if (v == btn_positive) {
			onPositive();
		} else {
			onNegative();
		}
	}
}
