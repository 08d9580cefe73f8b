/*
 * Asks the server for the stored watch position of one node of a course and hands the timeRecord
 * value to the callback as a String. The constructor stores userId, nodeId and courseId and sends
 * the request right away. A loading dialog covers the request. onSuccess closes it before parsing,
 * so every success path closes it, including an empty body or an exception. Network failures reach
 * onAsyncTaskFailure and show a toast, while parse exceptions are only printed.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.downloader.utils.LogUtil;
import com.ixleria.gaokao.R;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 获取观看进度
 */
public class GetProgressAsyncTask extends BaseAsyncTask {
	/**
     ----应用（app_id）
     ----用户id（userId）
     ----节点id（nodeId）
	 -----课程id（courseId）
     */
	/**
    cwCode，课程代码id
    id，存储数据的id
    nodeId，对应课程树的节点id
    timeRecord，观看时的时间点（秒为单位）
    userId，用户id
	 */
	private String userId;
	private String nodeId;
	private String courseId;

	/**
	 * @param context 上下文
	 * @param callBack  回调接口
	 */
	public GetProgressAsyncTask(Context context, String userId,String nodeId,String courseId,AsyncTaskCallBack callBack) {
			super(context,callBack);
			this.userId=userId;
			this.nodeId=nodeId;
			this.courseId=courseId;
			startRequest();
	}

	public void startRequest() {
		sendRequest();
	}

	private void sendRequest(){
		// The context must be a FragmentActivity for this cast to succeed.
		showLoadingDialog((FragmentActivity) context);
        AjaxParams params =new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("userId", userId);
		params.put("nodeId", nodeId);
		params.put("courseId", courseId);
		// The sign is computed over the four parameters above, so it must come after them.
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://api.study-app.example/shark/gaokao/getProcess",params,new AjaxCallBack<Object>() {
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
				dismissLoadingDialog();
				try {
					String result=t.toString();
					if(result.equals(""))
						return;
					LogUtil.e("http://api.study-app.example/shark/gaokao/getProcess return "+result);
					JSONObject jsonObject= new JSONObject(result);
					int code = jsonObject.optInt("code");
					String message=jsonObject.optString("message");
					JSONObject obj = jsonObject.optJSONObject("obj");
					if(code==0){
						// With code 0 but no obj, the callback still receives this default "0"
						// rather than nothing.
						String timeRecord="0";
						if(obj!=null){
							obj.optString("courseId");
							obj.optString("createTime");
							obj.optString("cwCode");
							obj.optString("id");
							obj.optString("nodeId");
							timeRecord=obj.optString("timeRecord");
							obj.optString("userId");
						}
						callBack.onAsyncTaskSucces(timeRecord);
					}else{
						// A nonzero code shows the server message and skips the callback entirely.
						Toast.makeText(context,""+message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


}
