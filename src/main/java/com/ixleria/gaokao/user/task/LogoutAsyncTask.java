/*
 * Ends the server session for a sid with a signed POST and tells the callback, with a null result,
 * once the server answers code 0. The constructor stores sid and starts the request. The dialog
 * shows before sending and is hidden in the finally block or on network failure.
 */
package com.ixleria.gaokao.user.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;
import com.ixleria.downloader.utils.LogUtil;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class LogoutAsyncTask extends BaseAsyncTask{
	private String sid; 
	
	public LogoutAsyncTask(Context context,String sid,
			AsyncTaskCallBack callBack) {
		super(context, callBack);
		this.sid=sid;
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
		params.put("sid", sid);
		
		// The sign covers only app_id and sid, the fields present at this point.
		String sign = CommonRequestParams.getSign(params.getUrlParams());
		params.put("sign", sign);
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		String url = "http://mobi.service.example/common/logout";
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
						// Returning inside try still runs finally, so the dialog is dismissed even
						// for an empty body; no callback fires.
						return;
					}
					LogUtil.e(result);

					JSONObject jsonObject = new JSONObject(result);

					// 解析json结果
					int code = jsonObject.optInt("code");
					String message = jsonObject.optString("message");
					if (code == 0) {
						// Success carries no payload, so callers receive null.
						callBack.onAsyncTaskSucces(null);
					}  else {
						// A non-zero code only toasts; the caller gets no callback for it.
						Toast.makeText(context, message + "", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
				} finally {
					dismissLoadingDialog();
				}
			}
		});
	}
}
