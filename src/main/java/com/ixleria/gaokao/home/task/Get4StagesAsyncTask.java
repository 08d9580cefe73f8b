/*
 * Requests the stage information for one subject with a signed POST. The reply is turned into a
 * SubjectInfoEntity that holds the chapter, unit and class counts and a list of StageEntity items.
 * The constructor starts the request, and the loading dialog is closed as soon as any reply
 * arrives.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.StageEntity;
import com.ixleria.gaokao.home.entity.SubjectInfoEntity;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取学段信息
 * 
 */
public class Get4StagesAsyncTask extends BaseAsyncTask {

	// 用户ID(必填参数)
	private String userId;

	// 课程id
	private String subjectId;

	public Get4StagesAsyncTask(Context context, String userId, String subjectId, AsyncTaskCallBack callBack) {

		super(context, callBack);
		this.userId = userId;
		this.subjectId = subjectId;
		// Starts the request at once. The context must be a FragmentActivity for the dialog cast.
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
		params.put("subjectId", subjectId);
		// The signature covers only the parameters added before it, so it stays last.
		params.put("sign", CommonRequestParams.getSign(params.getUrlParams()));

		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		// 提交URL
		finalHttp.post("http://api.example/shark/gaokao/get4Stages", params, new AjaxCallBack<Object>() {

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
				// The dialog is closed before parsing, so an early return or a parse error never
				// leaves it open.
				dismissLoadingDialog();
				try {
					String result = t.toString();
					if (result.equals("")) {
						return;
					}
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code");
					String message = jsonObject.optString("message");
					JSONObject obj = jsonObject.optJSONObject("obj");
					SubjectInfoEntity subjectInfoEntity = null;
					// Code 0 always calls the success callback; if obj is missing, the value
					// passed is null. Any other code only shows the server message as a toast.
					if (code == 0) {

						if (obj != null) {

							JSONObject dmapJSONObject = obj.optJSONObject("dMap");
							String chapterCount = dmapJSONObject.optString("chapterCount");// 章节数
							String unitCount = dmapJSONObject.optString("unitCount");
							String classCount = dmapJSONObject.optString("classCount");
							JSONArray stagesArray = obj.optJSONArray("stages");
							List<StageEntity> list=new ArrayList<StageEntity>();
							for (int i = 0; i < stagesArray.length(); i++) {
								JSONObject tempObject = (JSONObject) stagesArray.get(i);
								String isNew = tempObject.optString("isNew");
								String name = tempObject.optString("name");
								String nodeId = tempObject.optString("nodeId");
								// Each stage carries this task's subjectId along with its own
								// nodeId, isNew flag and name from the JSON.
								StageEntity stageEntity = new StageEntity(subjectId, nodeId, isNew, name);
								list.add(stageEntity);
							}
						
							subjectInfoEntity = new SubjectInfoEntity(chapterCount, unitCount, classCount, list);
						}

						callBack.onAsyncTaskSucces(subjectInfoEntity);

					} else {

						Toast.makeText(context, message + "", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

					e.printStackTrace();
					// Parse errors are reported with errorNo 0 and the exception message.
					callBack.onAsyncTaskFailure(e, 0, e.getMessage());
				}
			}
		});

	}
}
