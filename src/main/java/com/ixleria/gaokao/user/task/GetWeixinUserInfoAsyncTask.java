/*
 * Loads a WeChat user's profile with an access token and openid, using a GET to the WeChat
 * userinfo endpoint, and hands a WeixinUserInfo to the callback. Both values are stored before the
 * constructor starts the request. The dialog is shown before sending and hidden on failure or on
 * any response.
 */
package com.ixleria.gaokao.user.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.user.entity.WeixinUserInfo;
import com.ixleria.downloader.utils.LogUtil;

import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONObject;

public class GetWeixinUserInfoAsyncTask extends BaseAsyncTask {

	private String access_token = "";
	private String openid = "";

	public GetWeixinUserInfoAsyncTask(Context context, String access_token,
			String openid, AsyncTaskCallBack callBack) {
		super(context, callBack);
		this.access_token = access_token;
		this.openid = openid;
		startRequest();
	}

	@Override
	public void startRequest() {
		sendRequest();
	}

	private void sendRequest() {
		showLoadingDialog((FragmentActivity) context);
		String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid="
				+ openid;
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
				// The dialog is hidden before parsing so that the empty-body, error and exception
				// paths all clear it too.
				dismissLoadingDialog();
				try {
					String result = t.toString();
					if (result.equals("")) {
						return;
					}
					LogUtil.e(result);

					JSONObject jsonObject = new JSONObject(result);
					// An errcode reply is only logged: neither the success nor the failure
					// callback fires, so the caller gets no notice.
					if(jsonObject.has("errcode")){
						String errmsg = jsonObject.optString("errmsg");
						LogUtil.e(errmsg);
					}else {
						// 解析json结果
						String openid = jsonObject.optString("openid");
						String nickname = jsonObject.optString("nickname");
						// sex is kept as a string here, unlike the int read in
						// GetUserInfoAsyncTask.
						String sex = jsonObject.optString("sex");
						String province = jsonObject.optString("province");
						String city = jsonObject.optString("city");
						String country = jsonObject.optString("country");
						String headimgurl = jsonObject.optString("headimgurl");
						String unionid = jsonObject.optString("unionid");
						WeixinUserInfo weixinUserInfo = new WeixinUserInfo(openid, nickname, sex, province, city, country, headimgurl, unionid);
						callBack.onAsyncTaskSucces(weixinUserInfo);
					}
				} catch (Exception e) {
					// Parse errors are only printed; the callback is not told.
					e.printStackTrace();
				}

			}
		});
	}

}
