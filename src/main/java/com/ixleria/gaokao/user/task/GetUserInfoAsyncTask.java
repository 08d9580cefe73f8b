/*
 * Fetches the signed-in user's profile from the app server for a session id and hands a UserEntity
 * to the caller's callback. The constructor stores sid and immediately calls startRequest, which
 * builds signed POST params, adds the request headers and posts. The AjaxCallBack then parses the
 * JSON reply: network and parse errors go to onAsyncTaskFailure, and a reply with a profile object
 * goes to onAsyncTaskSucces.
 */
package com.ixleria.gaokao.user.task;

import android.content.Context;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;
import com.ixleria.downloader.utils.LogUtil;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class GetUserInfoAsyncTask extends BaseAsyncTask {

	private String sid = "";
	
	public GetUserInfoAsyncTask(Context context, String sid,
			AsyncTaskCallBack callBack) {
		super(context, callBack);
		// sid must be set before startRequest runs, because the request is sent from inside the
		// constructor; otherwise the initial empty string would be posted.
		this.sid = sid;
		startRequest();
	}
	
	
	@Override
	public void startRequest() {
		sendRequest();
	}
	
	private void sendRequest() {	
		AjaxParams params = new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("sid", sid);
		// The sign is computed over the params added so far (app_id and sid), so any new request
		// field has to be put before this line to be covered, and sign itself is not part of it.
		String sign = CommonRequestParams.getSign(params.getUrlParams());
		params.put("sign", sign);
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		String url = "http://mobi.service.example/sns/get_user_info";	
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
					// An empty body ends handling with no callback, though the finally block still
					// dismisses the dialog.
					if(result.equals("")) {
						return;
					}								
					LogUtil.e(result);
					JSONObject jsonObject = new JSONObject(result);
					// optInt yields 0 when code is missing or not a number, so a reply without a
					// code is treated like code 0.
					int code = jsonObject.optInt("code");
					String message = jsonObject.optString("message");
					JSONObject obj = jsonObject.optJSONObject("obj");
							
					if(code == 0 && obj != null) {										
						//解析json结果
						String email = obj.optString("email");
						String user_id = obj.optString("user_id");
						String user_name = obj.optString("user_name");
						int sex = obj.optInt("sex");
						String school = obj.optString("school");
						String role = obj.optString("role");
						String region1 = obj.optString("region1");
						String region2 = obj.optString("region2");
						String real_name = obj.optString("real_name");
						String mobile_number = obj.optString("mobile_number");
						String nick_name = obj.optString("nick_name");
						String binding_email = obj.optString("binding_email");
						String binding_mobile = obj.optString("binding_mobile");
						String qq_number = obj.optString("qq_number");
						String address = obj.optString("address");
						String company = obj.optString("company");
										
						UserEntity userEntity = new UserEntity(sid, email, user_id, user_name, sex, school, role, region1, region2, real_name, mobile_number, nick_name, binding_email, binding_mobile, qq_number, address, company);	
						
						callBack.onAsyncTaskSucces(userEntity);
													
					}
					else if(code != 9708) {
						// Reached when the reply is not a code 0 with an obj and the code is not
						// 9708. For example, code 0 with no obj lands here and toasts the message,
						// while 9708 is passed over silently with no callback.
						Toast.makeText(context, message + "", Toast.LENGTH_SHORT).show();
					}
												
				} catch(Exception e) {
					e.printStackTrace();
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
				}
				finally {
					dismissLoadingDialog();
				}
				
			}
		});
	}
	

}
