/*
 * Exchanges a WeChat OAuth authorization code for an access token with a GET to the WeChat API,
 * and passes a WeixinEntity to the callback. The constructor stores code and starts the request at
 * once. A loading dialog is shown first and hidden when any response arrives. A reply that carries
 * errcode is treated as an error; otherwise it holds the token fields.
 */
package com.ixleria.gaokao.user.task;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.user.entity.WeixinEntity;

import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONObject;

public class GetWeixinAccessTokenAsyncTask extends BaseAsyncTask {

	private String code = "";

	public GetWeixinAccessTokenAsyncTask(Context context, String code,
			AsyncTaskCallBack callBack) {
		super(context, callBack);
		this.code = code;
		startRequest();
	}

	@Override
	public void startRequest() {
		sendRequest();
	}

	private void sendRequest() {
		// context must be a FragmentActivity here; any other Context makes this cast throw.
		showLoadingDialog((FragmentActivity) context);
		// The code is URI-encoded so that characters such as & or = in it cannot break the query
		// string.
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID&secret=YOUR_WEIXIN_APP_SECRET&code=" + Uri.encode(code)
				+ "&grant_type=authorization_code";
		finalHttp.get(url, new AjaxCallBack<Object>() {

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
				// Dismissing before parsing means the dialog is hidden on every success path,
				// including the empty-body return and exceptions.
				dismissLoadingDialog();
				try {
					String result = t.toString();
					if (result.equals("")) {
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.has("errcode")) {
						// An error reply reaches onAsyncTaskFailure with a null Throwable, so
						// callers must not assume t is non-null.
						callBack.onAsyncTaskFailure(null, jsonObject.optInt("errcode"), jsonObject.optString("errmsg"));
						return;
					}

					// 解析json结果

					String access_token = jsonObject.optString("access_token");
					String expires_in = jsonObject.optString("expires_in");
					String refresh_token = jsonObject
							.optString("refresh_token");
					String openid = jsonObject.optString("openid");
					String scope = jsonObject.optString("scope");
					WeixinEntity weixinEntity = new WeixinEntity(access_token,
							expires_in, refresh_token, openid, scope);

					callBack.onAsyncTaskSucces(weixinEntity);
				} catch (Exception e) {
					e.printStackTrace();
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
				}

			}
		});
	}

}
