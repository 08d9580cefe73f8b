/*
 * Signs in through a third-party account by posting its domain, uid, user name and access token,
 * signed, to the app server, and reports the returned session id to the callback. The constructor
 * stores all four values and starts the request at once. The dialog is shown before the POST and
 * hidden on failure or as soon as a response arrives, before parsing.
 */
package com.ixleria.gaokao.user.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class ThirdLoginAsyncTask extends BaseAsyncTask {

	private String domain;
	private String domain_uid;
	private String domain_uname;
	private String access_token;

	public ThirdLoginAsyncTask(Context context, String domain, String domain_uid,
			 String domain_uname, String access_token, AsyncTaskCallBack callBack
		) {
		super(context, callBack);
		this.domain = domain;
		this.domain_uid = domain_uid;
		this.domain_uname = domain_uname;
		this.access_token = access_token;
		// All four fields are set above this call because the request reads them as it is built.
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
		params.put("domain", domain);
		params.put("domain_uid", domain_uid);
		params.put("domain_uname", domain_uname);
		params.put("access_token", access_token);

		// The sign covers app_id and the four account fields; sign itself is added after.
		String sign = CommonRequestParams.getSign(params.getUrlParams());
		params.put("sign", sign);
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		String url = "http://mobi.service.example/tpconn/thirdOperation";
		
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
				dismissLoadingDialog();
				try {
					String result = t.toString();
					if (result.equals("")) {
						return;
					}

					JSONObject jsonObject = new JSONObject(result);

					// 解析json结果
					int code = jsonObject.optInt("code");
					String message = jsonObject.optString("message");
					if (code == 0) {
						// optString returns an empty string if sid is absent, so a code 0 reply
						// without sid still reaches onAsyncTaskSucces with an empty sid, whereas
						// LoginAsyncTask reports failure in that case.
						String sid = jsonObject.optString("sid");
						jsonObject.optString("userName");
						jsonObject.optString("userId");
						callBack.onAsyncTaskSucces(sid);
					} else {
						// Any non-zero code only shows the server message; no callback fires.
						Toast.makeText(context, message + "", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
				}

			}
		});
	}

}
