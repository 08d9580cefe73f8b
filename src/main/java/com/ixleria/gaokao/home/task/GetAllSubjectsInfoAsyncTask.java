/*
 * Posts the user id and class type to the subjects endpoint and turns each entry of the returned
 * subjects array into a SubjectEntity, then hands the whole list to the callback. The constructor
 * stores its arguments and sends the request at once, so callers have no separate start step. A
 * loading dialog is shown before the post and closed on every outcome: onFailure closes it
 * directly and onSuccess closes it in its finally block. Network failures and parse exceptions
 * both reach onAsyncTaskFailure, while a nonzero server code only shows a toast.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.SubjectEntity;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取所有科目信息
 */
public class GetAllSubjectsInfoAsyncTask extends BaseAsyncTask {
	/**
	 * id，科目编号
		available，是否可用
		courseId，课程id
		expired，是否到期
		hasTry，是否可以试看
		isFinished，是否已经完成
		name，科目名称
	 */
	/**
	   --应用（app_id）
	    --用户id（userId）
	    --班型（classType）
     */
	private String userId;
	private String classType;
	/**
	 * @param context 上下文
	 * @param callBack  回调接口
	 */
	public GetAllSubjectsInfoAsyncTask(Context context,String userId,String classType,AsyncTaskCallBack callBack) {
			super(context,callBack);
			this.userId=userId;
			this.classType=classType;
			// The fields are assigned above first because sendRequest reads them synchronously
			// during this call.
			startRequest();
	}

	public void startRequest() {
		sendRequest();
	}

	private void sendRequest(){
		// The cast requires the constructor's context to be a FragmentActivity; any other Context
		// throws ClassCastException here, before anything is posted.
		showLoadingDialog((FragmentActivity)context);
        AjaxParams params =new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("userId", userId);
		params.put("classType", classType);
		// The sign is computed from the parameters already put, so it must follow app_id, userId
		// and classType and be the last entry.
		params.put("sign",CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://api.study-app.example/shark/gaokao/getAllSubjectsInfo",params,new AjaxCallBack<Object>() {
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
					// An empty body returns without calling the callback, but the finally block
					// still closes the dialog.
					if(result.equals(""))
						return;
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code");
					String message=jsonObject.optString("message");
					JSONObject obj = jsonObject.optJSONObject("obj");
					if(code==0){
						if(obj!=null){
							JSONArray subjectsArray=obj.optJSONArray("subjects");
							List<SubjectEntity> list = new ArrayList<SubjectEntity>();

							for (int i = 0; i < subjectsArray.length(); i++) {
								JSONObject tempObject=(JSONObject) subjectsArray.get(i);
								String available=tempObject.optString("available");
								String courseId=tempObject.optString("courseId");
								String expired=tempObject.optString("expired");
								String hasTry=tempObject.optString("hasTry");
								String id=tempObject.optString("id");
								String isFinished=tempObject.optString("isFinished");
								String name=tempObject.optString("name");
								String onLearning=tempObject.optString("onLearning");
								SubjectEntity subjectEntity=new SubjectEntity(id,available,courseId,expired,hasTry,isFinished,name,onLearning);
								list.add(subjectEntity);
							}
							// Reached only when code is 0 and obj is present, and the list keeps
							// the server's order. Code 0 without obj ends with neither callback
							// nor toast, only the dialog closing.
							callBack.onAsyncTaskSucces(list);
						}
					}else{
						 Toast.makeText(context,message+"", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
				}finally {
					dismissLoadingDialog();
				}
			}
		});   
		
	}
	
}
