/*
 * Starts activities, shows the three prompt dialogs and builds cache paths. Each show method
 * creates its dialog, sets the listener and passes resource IDs to show, which packs them into
 * arguments and adds the dialog under its own tag. The cache-directory methods build on each
 * other, each adding one segment to the path above it.
 */
package com.ixleria.gaokao.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixleria.gaokao.dialog.CleanCourseCacheDialogFragment;
import com.ixleria.gaokao.dialog.CoursePromptSingleButtonFragment;
import com.ixleria.gaokao.dialog.NotWifiDialogFragment;

/**
 * 页面跳转、提示框与缓存目录。缓存目录的参数顺序是 (userId, asId, cityId, ...)，
 * 目录为 根目录/userId/asId/cityId/subjectId/stageId/nodeId/，都以 / 结尾。
 */
public class Utils {

	/** 只启动，不关闭当前页面 */
	public static void goActivity(Context context, Class<?> clazz) {
		// No flags are added, so the new page stacks on top of the caller.
		context.startActivity(new Intent(context, clazz));
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** 单按钮提示框，listener 可为 null */
	public static void showSingleButtonFragment(FragmentActivity activity, int msgResId, int btnTextResId,
			CoursePromptSingleButtonFragment.CourseDialogListener listener) {
		CoursePromptSingleButtonFragment fragment = new CoursePromptSingleButtonFragment();
		fragment.setListener(listener);
		// A single-button dialog has no negative text, so 0 is passed for it.
		show(activity, fragment, "singleButtonFragment", msgResId, btnTextResId, 0);
	}

	public static void showNotWifiFragment(FragmentActivity activity, int msgResId, int positiveResId,
			int negativeResId, NotWifiDialogFragment.NotWifiDialogListener listener) {
		NotWifiDialogFragment fragment = new NotWifiDialogFragment();
		fragment.setListener(listener);
		show(activity, fragment, "notWifiFragment", msgResId, positiveResId, negativeResId);
	}

	public static void showCleanCourseFragment(FragmentActivity activity, int msgResId,
			CleanCourseCacheDialogFragment.CleanCourseCacheDialogListener listener) {
		CleanCourseCacheDialogFragment fragment = new CleanCourseCacheDialogFragment();
		fragment.setListener(listener);
		show(activity, fragment, "cleanCourseFragment", msgResId, 0, 0);
	}

	private static void show(FragmentActivity activity, android.support.v4.app.DialogFragment fragment, String tag,
			int msgResId, int positiveResId, int negativeResId) {
		Bundle bundle = new Bundle();
		// Unused button slots arrive as 0 under the "positive" and "negative" keys.
		bundle.putInt("msg", msgResId);
		bundle.putInt("positive", positiveResId);
		bundle.putInt("negative", negativeResId);
		fragment.setArguments(bundle);
		// commitAllowingStateLoss lets this run after the activity saved its state, at the cost of
		// the dialog possibly being lost on restore. Nothing checks the tag first, so two calls
		// add two dialogs.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
	}

	public static String getSubjectCacheDir(String userId, String asId, String cityId, String subjectId) {
		// Plain concatenation, so a null ID becomes the text "null" in the path. Example: userId
		// u1, asId 1, cityId c9, subjectId s2 gives root + "u1/1/c9/s2/".
		return ConstantsUtils.getCacheRootDir() + userId + "/" + asId + "/" + cityId + "/" + subjectId + "/";
	}

	public static String getSubjectStageCacheDir(String userId, String asId, String cityId, String subjectId,
			String stageId) {
		return getSubjectCacheDir(userId, asId, cityId, subjectId) + stageId + "/";
	}

	public static String getCourseCacheDir(String userId, String asId, String cityId, String subjectId,
			String stageId, String nodeId) {
		return getSubjectStageCacheDir(userId, asId, cityId, subjectId, stageId) + nodeId + "/";
	}

	/** 视频的缓存目录就是它的课程目录（vId 即课程节点ID） */
	public static String getVideoCacheDir(String userId, String asId, String cityId, String subjectId,
			String stageId, String vId) {
		// vId fills the nodeId slot, so stage st3 and vId n7 give the subject path + "st3/n7/".
		return getCourseCacheDir(userId, asId, cityId, subjectId, stageId, vId);
	}
}
