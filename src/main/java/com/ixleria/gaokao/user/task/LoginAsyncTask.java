/*
 * Signs in with a username and password against the app server and reports the session id string
 * to the callback. The constructor stores the credentials and starts the request, and the dialog
 * shows before the POST. The reply's code picks the outcome: 0 gives the sid, 9706 shows a
 * wrong-credentials dialog, and any other code toasts the server message.
 */
package com.ixleria.gaokao.user.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;
import com.ixleria.gaokao.utils.Utils;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class LoginAsyncTask extends BaseAsyncTask {

	private String password;
	private String userName;

	public LoginAsyncTask(Context context, String userName, String password,
			AsyncTaskCallBack callBack) {
		super(context, callBack);
		// Both credentials are assigned before startRequest because the request is built and sent
		// inside the constructor.
		this.password = password;
		this.userName = userName;
		startRequest();
	}

	@Override
	public void startRequest() {
		sendRequest();
	}

	private void sendRequest() {
		showLoadingDialog((FragmentActivity) context);
		AjaxParams params = new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("username", userName);
		params.put("password", password);
		// The sign covers app_id, username and password, the fields put before it.
		String sign = CommonRequestParams.getSign(params.getUrlParams());
		params.put("sign", sign);
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		String url = "http://mobi.service.example/common/login";
		finalHttp.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				callBack.onAsyncTaskFailure(t, errorNo, strMsg);
				dismissLoadingDialog();
				Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					String result = t.toString();
					if (result.equals("")) {
						// An empty body gets no callback; the dialog is hidden here so it does not
						// stay up.
						dismissLoadingDialog();
						return;
					}

					JSONObject jsonObject = new JSONObject(result);

					// 解析json结果
					int code = jsonObject.optInt("code");
					String message = jsonObject.optString("message");
					// Only this branch leaves the loading dialog up; every other path dismisses
					// it.
					if (code == 0) {
						// getString throws if sid is missing, so a code 0 reply without sid goes
						// to the catch and reports failure with errorNo 0.
						String sid = jsonObject.getString("sid");
						jsonObject.optString("userId");
						jsonObject.optString("userName");
						callBack.onAsyncTaskSucces(sid);
					} else if (code == 9706) { // 验证用户名或者密码错误
						dismissLoadingDialog();
						Utils.showSingleButtonFragment((FragmentActivity) context,
								R.string.userorpassword_worong,
								R.string.queren,
								null);
						return;
					} else {
						dismissLoadingDialog();
						Toast.makeText(context, message + "", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					dismissLoadingDialog();
					e.printStackTrace();
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
				}
			}
		});
	}
}
