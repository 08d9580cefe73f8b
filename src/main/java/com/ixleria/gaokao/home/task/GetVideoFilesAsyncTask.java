/*
 * Posts a userId and a vIds value and turns the returned array of url and vId pairs into
 * VideoEntity objects for the callback. The request is sent from the constructor under a loading
 * dialog. onFailure closes the dialog directly, and onSuccess closes it in its finally block.
 * Network failures reach onAsyncTaskFailure and show a toast, while parse exceptions are only
 * printed and leave the callback uncalled.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.VideoEntity;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取播放文件信息
 */
public class GetVideoFilesAsyncTask extends BaseAsyncTask {
	/**
     ----应用（app_id）
     ----用户id（userId）
     ----vIds
     */
	private String userId;

	private String vIds;

	/**
	 * @param context 上下文
	 * @param callBack  回调接口
	 */
	public GetVideoFilesAsyncTask(Context context, String userId, String vIds, AsyncTaskCallBack callBack) {
			super(context,callBack);
			this.userId=userId;
			this.vIds=vIds;
			startRequest();
	}

	public void startRequest() {
		sendRequest();
	}

	private void sendRequest(){
		// Throws ClassCastException unless the context is a FragmentActivity.
		showLoadingDialog((FragmentActivity)context);
        AjaxParams params =new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("userId", userId);
		params.put("vIds", vIds);
		// The sign follows app_id, userId and vIds because it is computed from them.
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://api.study-app.example/shark/gaokao/getVideoFiles",params,new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				callBack.onAsyncTaskFailure(t, errorNo, strMsg);
				dismissLoadingDialog();
				Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					String result=t.toString();
					if(result.equals(""))
						return;
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code");
					String message=jsonObject.optString("message");
					// Here obj is read as an array, not an object. If the server sends anything
					// else, optJSONArray gives null and the else branch shows the message, even
					// when code is 0.
					JSONArray jsonArray = jsonObject.optJSONArray("obj");
					List<VideoEntity> list=new ArrayList<VideoEntity>();
					if(code==0&&jsonArray!=null){
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject tempJsonObject=jsonArray.optJSONObject(i);
							// Entries that are not JSON objects are skipped, so the list can be
							// shorter than the array. For an array of three whose second entry is
							// a number, two VideoEntity objects are delivered.
							if(tempJsonObject!=null){
								String url=tempJsonObject.optString("url");
								String vId=tempJsonObject.optString("vId");
								VideoEntity videoEntity=new VideoEntity(url,vId);
								list.add(videoEntity);
							}
						}
						callBack.onAsyncTaskSucces(list);
					}else{
						 Toast.makeText(context,""+message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					dismissLoadingDialog();
				}
			}
		});
	
	}

}
