/*
 * Saves a video's play position on the server as soon as the task is constructed. The constructor
 * stores the ids and time, then startRequest calls sendRequest, which builds signed form
 * parameters, adds request headers to finalHttp and posts them. Results go to no callback. A
 * network failure shows the network-error toast, and a parsed reply whose code is neither 0 nor
 * 9708 shows the server's message.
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

public class SaveProgressAsyncTask extends BaseAsyncTask {
	private String sid;
	private String nodeId;
	private String courseId;
	private String videoTime;
	public SaveProgressAsyncTask(Context cxt, String sid, String nodeId, String courseId, String videoTime){
		// No callback is given, and this task never uses one; all feedback to the user is by
		// toast.
		super(cxt, null);
		this.sid = sid;
		this.nodeId = nodeId;
		this.courseId = courseId;
		this.videoTime = videoTime;
		// The fields must be set before this call, because the request reads them at once.
		startRequest();
	}

	public void startRequest() {
		sendRequest();
		
	}
	
	/**
	 * 保存播放进度请求
	 */
	private void sendRequest(){
		AjaxParams params = new AjaxParams();
		params.put("app_id", "82");
		params.put("sid", sid);
		params.put("nodeId", nodeId);
		params.put("courseId", courseId);
		params.put("videoTime", videoTime);
		// The sign is computed from the parameters put so far, so this line must stay after the
		// last other put.
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://mobi.service.example/shark/gaokao/saveProcess", params, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);				
				try {
					String result = t.toString();
					if(!result.equals("")){
						LogUtil.e(result);
						JSONObject mainObject = new JSONObject(result);
						// optInt gives 0 when code is absent or not a number, so a reply without a
						// code is handled like code 0.
						int code = mainObject.optInt("code");
						String message = mainObject.optString("message");
						JSONObject obj = mainObject.optJSONObject("obj");
						if(code == 0||code ==9708){

						}else{
							Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// JSON parse errors are only printed; the user sees nothing.
					e.printStackTrace();
				}
			}

			
			
		});
	}

}
