/*
 * Fetches the course tree for a stage and flattens its three levels (chapters, units and courses)
 * into one depth-first list of CourseNodeEntity objects for the callback. Each node also carries
 * its level, a parent link, its place in the parent's children list, and the stage and subject ids
 * given to the constructor. The constructor sends the request at once. A loading dialog is shown
 * first and closed on failure and, through finally, on every success path. Failures and parse
 * exceptions reach onAsyncTaskFailure, while a nonzero code only shows a toast.
 */
package com.ixleria.gaokao.home.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.entity.CourseNodeEntity;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取课程树
 */
public class GetCourseTreeAsyncTask extends BaseAsyncTask {
	/**
	 *  isFree，是否免费
		 isNew，是否最新
		 name，名称
		 nodeId，节点id
		 type，类型
	 */
	private String userId;
	private String subjectId;
	/**
	 * stageId is sent as the request's nodeId and copied into every node; subjectId is never sent
	 * and is only copied into the nodes.
	 */
	private String stageId;
	/**
	 * @param context 上下文
	 * @param callBack  回调接口
	 */
	public GetCourseTreeAsyncTask(Context context,String subjectId,String userId,String stageId,AsyncTaskCallBack callBack) {
			super(context,callBack);
			this.userId=userId;
			this.subjectId=subjectId;
			this.stageId=stageId;
			startRequest();
	}

	public void startRequest() {
		sendRequest();
	}

	private void sendRequest(){
		// The context must be a FragmentActivity, or this cast throws before anything is posted.
		showLoadingDialog((FragmentActivity)context);
        AjaxParams params =new AjaxParams();
		params.put("app_id", "YOUR_APP_ID");
		params.put("userId", userId);
		params.put("nodeId", stageId);
		// The sign is computed over app_id, userId and nodeId, so it has to be put after them.
		params.put("sign",CommonRequestParams.getSign(params.getUrlParams()));
		finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
		finalHttp.post("http://api.study-app.example/shark/gaokao/getCourseTreeByStageId",params,new AjaxCallBack<Object>() {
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
					JSONObject obj = jsonObject.optJSONObject("obj");
					if(code==0){
						if(obj!=null){
							JSONArray chaptersArray=obj.optJSONArray("chapters");
							List<CourseNodeEntity> list = new ArrayList<CourseNodeEntity>();
							// A missing chapters array counts as empty, so code 0 with obj present
							// but no chapters still delivers an empty list.
							for (int i = 0; chaptersArray != null && i < chaptersArray.length(); i++) {
								JSONObject tempObject=(JSONObject) chaptersArray.get(i);
								String isNew=tempObject.optString("isNew");
								String name=tempObject.optString("name");
								String nodeId=tempObject.optString("nodeId");
								String type=tempObject.optString("type");

                                CourseNodeEntity chapter_nodeEnity=new CourseNodeEntity();
								// Level 1 marks a chapter; its units get level 2 and their courses
								// level 3, matching the nesting depth.
								chapter_nodeEnity.setLevel(1);
								chapter_nodeEnity.setIsNew(isNew);
								chapter_nodeEnity.setName(name);
								chapter_nodeEnity.setNodeId(nodeId);
								chapter_nodeEnity.setType(type);
								chapter_nodeEnity.setStageId(stageId);
								chapter_nodeEnity.setSubjectId(subjectId);
								// Only the first chapter starts expanded. Together with the
								// i==0&&j==0 and i==0&&j==0&&k==0 checks below, this opens the
								// path down to the first course and leaves every other node
								// collapsed.
								if(i==0){
									chapter_nodeEnity.isExpand=true;
								}
								// Each chapter is added before its units, and each unit before its
								// courses, which gives depth-first order. For chapter A holding
								// unit U1 (with courses C1 and C2) and unit U2, followed by
								// chapter B, the list is A, U1, C1, C2, U2, B, with A, U1 and C1
								// expanded.
								list.add(chapter_nodeEnity);
								JSONArray unitArray=tempObject.optJSONArray("children");
								if(unitArray!=null){
									for (int j = 0; j < unitArray.length(); j++) {
										JSONObject optJSONObject = unitArray.optJSONObject(j);
										String unit_isNew=optJSONObject.optString("isNew");
										String unit_name=optJSONObject.optString("name");
										String unit_nodeId=optJSONObject.optString("nodeId");
										String unit_type=optJSONObject.optString("type");

										CourseNodeEntity unit_NodeEnity=new CourseNodeEntity();
										unit_NodeEnity.setLevel(2);
										// The link is kept both ways: the unit points to its
										// chapter and the chapter's children list gains the unit,
										// so the tree can be walked from either end as well as
										// read flat.
										unit_NodeEnity.setParent(chapter_nodeEnity);
										chapter_nodeEnity.getChildren().add(unit_NodeEnity);
										unit_NodeEnity.setIsNew(unit_isNew);
										unit_NodeEnity.setName(unit_name);
										unit_NodeEnity.setNodeId(unit_nodeId);
										unit_NodeEnity.setType(unit_type);
										unit_NodeEnity.setStageId(stageId);
										unit_NodeEnity.setSubjectId(subjectId);
										if(i==0&&j==0){
											unit_NodeEnity.isExpand=true;
										}
										list.add(unit_NodeEnity);
										JSONArray courseArray=optJSONObject.optJSONArray("children");
										if(courseArray!=null){
											for (int k = 0; k < courseArray.length(); k++) {
												JSONObject courseObject = courseArray.optJSONObject(k);
												// Only course nodes read cwCode and isFree; chapter
												// and unit nodes leave them unset.
												String course_cwCode=courseObject.optString("cwCode");
												String course_isFree=courseObject.optString("isFree");
												String course_isNew=courseObject.optString("isNew");
												String course_name=courseObject.optString("name");
												String course_nodeId=courseObject.optString("nodeId");
												String course_type=courseObject.optString("type");

												CourseNodeEntity course_NodeEnity=new CourseNodeEntity();
												course_NodeEnity.setLevel(3);
												course_NodeEnity.setParent(unit_NodeEnity);
												unit_NodeEnity.getChildren().add(course_NodeEnity);
												course_NodeEnity.setCwCode(course_cwCode);
												course_NodeEnity.setIsFree(course_isFree);
												course_NodeEnity.setIsNew(course_isNew);
												course_NodeEnity.setName(course_name);
												course_NodeEnity.setNodeId(course_nodeId);
												course_NodeEnity.setType(course_type);
												course_NodeEnity.setStageId(stageId);
												course_NodeEnity.setSubjectId(subjectId);
												if(i==0&&j==0&&k==0){
													course_NodeEnity.isExpand=true;
												}
												list.add(course_NodeEnity);
											}
										}

									}
								}
							}
							// The callback is called once, after the whole tree is built, so it
							// never sees a partial list.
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
