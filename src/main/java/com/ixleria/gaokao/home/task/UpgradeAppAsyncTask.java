/*
 * Asks the server for the latest app version as soon as the task is constructed, and hands the
 * result to the caller's callback. sendRequest posts a signed parameter set that holds only
 * app_id. A network failure is forwarded to callBack.onAsyncTaskFailure. A reply with code 0 and
 * an obj becomes an AppEntity passed to onAsyncTaskSucces. Any other reply shows its message as a
 * toast and reaches neither callback method.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.widget.Toast;

import com.ixleria.gaokao.home.entity.AppEntity;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class UpgradeAppAsyncTask extends BaseAsyncTask {

	public UpgradeAppAsyncTask(Context cxt, AsyncTaskCallBack callback){
		super(cxt, callback);
		// Because the request starts here, the callback must be ready when the task is built;
		// calling startRequest again sends a second request.
		startRequest();
	}

	public void startRequest() {
		sendRequest();
		
	}
	
	/**
	 * 获取最新版本请求
	 */
	private void sendRequest(){
		AjaxParams params = new AjaxParams();
		params.put("app_id", "82");//这个参数所有接口都带上 
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://mobi.service.example/app/latest_ver", params, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				callBack.onAsyncTaskFailure(t, errorNo, strMsg);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);				
				try {
					String result = t.toString();
					// An empty body or a parse error ends here with no callback and no toast.
					if(!result.equals("")){
						JSONObject mainObject = new JSONObject(result);
						int code = mainObject.optInt("code");
						String message = mainObject.optString("message");
						JSONObject obj = mainObject.optJSONObject("obj");
						// A reply with code 0 but no obj still goes to the toast branch.
						if(code == 0&&obj!=null){
							int status = obj.optInt("status");
							String downloadPath = obj.optString("downloadPath");
							String iconPath = obj.optString("iconPath");
							String description = obj.optString("description");
							String sysVersion = obj.optString("sysVersion");
							String appId = obj.optString("appId");
							String publishDate = obj.optString("publishDate");
							// Missing fields become 0 for ints (optInt) and an empty string for
							// strings (optString).
							int forceUpdateStatus = obj.optInt("forceUpdateStatus");
							AppEntity entity = new AppEntity(status, downloadPath, iconPath, description, sysVersion, appId, publishDate, forceUpdateStatus);
							callBack.onAsyncTaskSucces(entity);
						}else{
							Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			
			
		});
	}

}
