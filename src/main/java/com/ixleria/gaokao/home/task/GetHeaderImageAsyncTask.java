/*
 * Posts an sid and a type to the user head image endpoint and passes the returned headImage1
 * string to the callback. The request is sent from the constructor, and unlike the other tasks
 * here it shows no loading dialog. Network failures reach onAsyncTaskFailure and show a toast, but
 * parse exceptions are only printed, so the callback hears nothing of them.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.widget.Toast;

import com.ixleria.downloader.utils.LogUtil;
import com.ixleria.gaokao.R;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class GetHeaderImageAsyncTask extends BaseAsyncTask {
	/**
    ----应用（app_id）
    ----账户（sid）
    ----类型（type）
     */
	private String sid;
	private String type;

	/**
	 * @param context 上下文
	 * @param callBack  回调接口
	 */
	public GetHeaderImageAsyncTask(Context context, String sid,String type, AsyncTaskCallBack callBack) {
			super(context,callBack);
			this.sid=sid;
			this.type=type;
			startRequest();
	}

	public void startRequest() {
		sendRequest();
	}
	private void sendRequest(){
		AjaxParams params =new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("sid", sid);
		params.put("type", type);
		// The sign covers app_id, sid and type, so it is put after them.
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://api.study-app.example/sns/get_user_headimage",params,new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				callBack.onAsyncTaskFailure(t, errorNo, strMsg);
				Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					String result=t.toString();
					if(result.equals(""))
						return;
					LogUtil.e("header:"+result);
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code");
					String message=jsonObject.optString("message");
					JSONObject obj = jsonObject.optJSONObject("obj");
					// Success needs both code 0 and an obj object; code 0 without obj falls
					// through to the else branch.
					if(code==0&&obj!=null){
						obj.optString("courseCount");
						String headImage1=obj.optString("headImage1");
						obj.optString("status");
						obj.optString("studentCount");
						callBack.onAsyncTaskSucces(headImage1);
					}else if(code!=9708){
						 Toast.makeText(context,""+message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	
}
