/*
 * Saves the user's city id and class type on the server and reports success with a null result.
 * The request is posted from the constructor, with no loading dialog. A network failure calls
 * onAsyncTaskFailure and shows a toast, and a nonzero code shows the server message. A parse
 * exception is only printed, so the callback is not told.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 保存城市和学科id
 * 
 */

public class SaveCityandSubjectAsyncTask extends BaseAsyncTask {
	/**
	 * 应用（app_id），用户id（userId），城市id（cityId），学科类型（classType）
	 */
	private String userId;
	private String cityId;
	private String classType;

	/**
	 * @param context
	 *            上下文
	 * @param callBack
	 *            回调接口
	 */
	public SaveCityandSubjectAsyncTask(Context context, String userId,
			String classType, String cityId, AsyncTaskCallBack callBack) {
		super(context, callBack);
		this.userId = userId;
		// The constructor takes classType before cityId, but each value is stored under its own
		// field, so callers must keep that argument order.
		this.cityId = cityId;
		this.classType = classType;
		startRequest();
	}

	public void startRequest() {
		sendRequest();
	}

	private void sendRequest() {
		AjaxParams params = new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("userId", userId);
		params.put("cityId", cityId);
		params.put("classType", classType);
		// The sign is computed over app_id, userId, cityId and classType, so it has to be the last
		// parameter put.
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://api.study-app.example/shark/gaokao/setCityAndSubject", params,
				new AjaxCallBack<Object>() {
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						callBack.onAsyncTaskFailure(t, errorNo, strMsg);
						Toast.makeText(context, R.string.neterror,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						try {
							String result = t.toString();
							if (result.equals(""))
								return;
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("code");
							String message = jsonObject.optString("message");
							jsonObject.optJSONObject("obj");
							if (code == 0) {
								// No data is passed on success; the callback only learns that code
								// was 0.
								callBack.onAsyncTaskSucces(null);
							} else {
								Toast.makeText(context, "" + message,
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

}
