/*
 * Fetches the list of cities and the default city and AS settings with a signed POST, showing a
 * loading dialog until it finishes. The constructor starts the request, and the JSON reply is
 * turned into a SwitchAddressEntity with a sorted province list and passed to the callback.
 * Network and parse errors both go to onAsyncTaskFailure.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.ProvinceEntity;
import com.ixleria.gaokao.home.entity.ProvinceEntityComparator;
import com.ixleria.gaokao.home.entity.SwitchAddressEntity;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;
import com.ixleria.downloader.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 获取省（市）列表
 * 
 */
public class AddressAsyncTask extends BaseAsyncTask {

	// 用户ID(必填参数)
	private String userId;

	// 是否请求省市列表和平台
	private String isNeedCityListAndAS;

	public AddressAsyncTask(Context context, String userId, String isNeedCityListAndAS,
			AsyncTaskCallBack callBack) {

		super(context, callBack);
		this.userId = userId;
		this.isNeedCityListAndAS = isNeedCityListAndAS;
		// Building the task sends the request at once. The context must be a FragmentActivity
		// because sendRequest casts it to show the dialog.
		startRequest();
	}

	public void startRequest() {

		sendRequest();
	}

	private void sendRequest() {

		showLoadingDialog((FragmentActivity) context);

		// 拼接必备参数
		AjaxParams params = new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("userId", userId);
		params.put("isNeedCityListAndAS", isNeedCityListAndAS);
		// The signature is computed from the parameters added so far, so it must be added last;
		// any parameter added after it would not be covered.
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));


		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		// 提交URL
		finalHttp.post("http://api.example/shark/gaokao/getAllCityInfo", params, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {

				super.onFailure(t, errorNo, strMsg);

				// On a network failure the caller is told first, then the dialog is closed and a
				// generic network error toast is shown.
				callBack.onAsyncTaskFailure(t, errorNo, strMsg);
				dismissLoadingDialog();
				Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onSuccess(Object t) {

				super.onSuccess(t);
				try {
					String result = t.toString();
					// An empty body returns without calling either callback; the finally block
					// still closes the dialog.
					if(result.equals("")){
						return;
					}
					LogUtil.e("http://api.example/shark/gaokao/getAllCityInfo："+result);
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code");
					String message = jsonObject.optString("message");
					JSONObject obj = jsonObject.optJSONObject("obj");
					List<ProvinceEntity> provinceList = new ArrayList<ProvinceEntity>();
					// Success requires code 0 and an obj object. A nonzero code only shows the
					// server message as a toast and calls no callback.
					if (code == 0 && obj != null) {

						String defaultAS = obj.optString("defaultAS");
						String defaultCity = obj.optString("defaultCity");
						String sysTime = obj.optString("sysTime");

						JSONObject wenliObject = obj.optJSONObject("art_science");
						String artId = wenliObject.optString("art");
						String scienceId = wenliObject.optString("science");

						JSONObject citysObject = obj.optJSONObject("cityItems");
						// Each key is parsed as an int, so a non-numeric key throws; that
						// exception is caught below and reported as a failure.
						Iterator<?> keys = citysObject.keys(); // {"110100":"北京"}
						while (keys.hasNext()) {

							String key = keys.next().toString();
							String name = citysObject.getString(key);
							ProvinceEntity provinceEntity = new ProvinceEntity(Integer.parseInt(key), name, false);
							provinceList.add(provinceEntity);
						}

						ProvinceEntityComparator comparator = new ProvinceEntityComparator();
						// Key order in a JSONObject is not fixed, so sorting gives the caller a
						// consistent order.
						Collections.sort(provinceList, comparator); // 排序

						SwitchAddressEntity addressEntity = new SwitchAddressEntity(defaultAS, defaultCity, sysTime,
								artId, scienceId, provinceList);
						callBack.onAsyncTaskSucces(addressEntity);

					} else {

						Toast.makeText(context, message + "", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

					// Parse errors are reported with errorNo 0 and the exception message.
					e.printStackTrace();
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
					
				} finally {

					// Runs on every path of onSuccess, including the early return, so the dialog
					// is always closed.
					dismissLoadingDialog();
				}
			}
		});

	}
}
