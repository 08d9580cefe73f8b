/*
 * Builds a centred toast from the toast_custom layout with an icon and text; both overloads return
 * it without showing it, so callers must call show.
 */
package com.ixleria.gaokao.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.gaokao.R;

/**
 * 带图标的提示（布局 toast_custom）
 */
public class CustomToast {

	public static Toast makeText(Context context, int iconResId, int textResId, int duration) {
		// The resource ID is resolved to text here and then shares the string overload's path.
		return makeText(context, iconResId, context.getString(textResId), duration);
	}

	public static Toast makeText(Context context, int iconResId, String text, int duration) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_custom, null);
		((ImageView) view.findViewById(R.id.iv_toast_icon)).setImageResource(iconResId);
		((TextView) view.findViewById(R.id.tv_toast_text)).setText(text);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(duration);
		// Zero offsets keep it exactly in the middle of the screen.
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
}
