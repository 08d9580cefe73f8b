/*
 * Base for the signed HTTP tasks. It holds the context, the result callback and a FinalHttp client
 * for each task, and shows or hides a LoadingFragment around a request. Subclasses call
 * showLoadingDialog before posting and dismissLoadingDialog when the response arrives.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.ixleria.gaokao.dialog.LoadingFragment;

import net.tsz.afinal.FinalHttp;

/**
 * 异步任务基类<br>
 * <br>
 * 异步方法返回前需要显示进度框，返回后需要隐藏进度框的话，<br>
 * 在异步方法onSuccess中会回调第一个activity来用以显示和隐藏。<br>
 * <br>
 * 如果应用场景的异步方法不需要显示进度框，调有第一个activity的方法就不需要调用<br>
 * 
 */
public abstract class BaseAsyncTask {

	/**
	 * Each task gets its own client, so headers that a subclass adds affect only that task.
	 */
	public FinalHttp finalHttp = new FinalHttp();

	public Context context;

	// 回调接口
	public AsyncTaskCallBack callBack;

	// 显示进度的第一个activity
	public FragmentActivity activity;

	// 显示进度的fragment
	public LoadingFragment loadingFragment;

	public BaseAsyncTask(Context context, AsyncTaskCallBack callBack) {
		this.callBack = callBack;
		this.context = context;
	}

	// 发起请求
	public abstract void startRequest();

	// 弹出进度框
	public void showLoadingDialog(FragmentActivity activity) {
		// Adds the loading fragment with commitAllowingStateLoss, so the call does not throw after
		// state has been saved. Any exception is printed and swallowed, and the request goes on
		// without a dialog.
		try {
			this.activity = activity;
			loadingFragment = new LoadingFragment();
			FragmentTransaction beginTransaction = activity.getSupportFragmentManager().beginTransaction();
			beginTransaction.add(loadingFragment, "loadingFragment");
			beginTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 隐藏进度框
	public void dismissLoadingDialog() {
		// Does nothing when the dialog was never created or is no longer added, so it can be
		// called more than once.
		if (null != loadingFragment && loadingFragment.isAdded()) {
		    loadingFragment.dismissAllowingStateLoss();
		}
	}

	public AsyncTaskCallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(AsyncTaskCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Exactly one of these is expected per request, although a subclass may return early and call
	 * neither.
	 */
	public interface AsyncTaskCallBack {
		/**
		 * 异步任务返回
		 */
		public void onAsyncTaskSucces(Object object);

		/**
		 * 异步执行出错
		 * 
		 * @param t
		 * @param errorNo
		 * @param strMsg
		 */
		public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg);
	}
}
