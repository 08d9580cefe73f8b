/*
 * Sends a user's feedback text and session id to the feedback endpoint as a signed POST and
 * reports the server's answer to a callback. Building the task starts the request at once and
 * shows a loading dialog, which both response paths dismiss. A parsed code of 0 turns the obj
 * field into a true or false success callback. Other codes show the server message, except one
 * code that stays silent. Network failures and parse errors go to the failure callback.
 */
package com.ixleria.gaokao.center.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixleria.gaokao.R;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.RequestHeaderParams;
import com.ixleria.downloader.utils.LogUtil;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 提交反馈
 */
public class CommitFeedBackAsyncTask extends BaseAsyncTask {

    private String sid;
    private String errorDescription;

    /**
     * Constructing the task sends the request, so each new instance posts the feedback once. The
     * context must be a FragmentActivity because of the dialog cast in sendRequest.
     */
    public CommitFeedBackAsyncTask(Context context,String sid, String errorDescription,
                                        BaseAsyncTask.AsyncTaskCallBack callBack) {
        super(context, callBack);
        this.sid = sid;
        this.errorDescription = errorDescription;
        startRequest();
    }


    public void startRequest() {
        sendRequest();
    }

    private void sendRequest() {
        showLoadingDialog((FragmentActivity) context);
        AjaxParams params = new AjaxParams();

        params.put("app_id", "YOUR_APP_ID");
        params.put("sid", sid);
        params.put("errorDescription", errorDescription);
        // The sign is computed after the other three params are put, so it covers app_id, sid and
        // errorDescription; a param added after this line would be left out of the signature.
        params.put("sign",
                CommonRequestParams.getSign(params.getUrlParams()));
        // The request headers built from the context are added to the shared finalHttp before each
        // post.
        finalHttp.addHeader(RequestHeaderParams.getHeaderMap(context));
        finalHttp.post("https://mobi.vendor-app.example/app/insertfeedback", params,
                new AjaxCallBack<Object>() {

                    @Override
                    public void onFailure(Throwable t, int errorNo,
                                          String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // The caller is told of the failure before the dialog closes and the
                        // network-error toast appears.
                        callBack.onAsyncTaskFailure(t, errorNo, strMsg);
                        dismissLoadingDialog();
                        Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        // The dialog closes before parsing, so it is gone even when the body is
                        // empty or fails to parse.
                        dismissLoadingDialog();
                        try {
                            String result = t.toString();
                            // An empty body ends here with no callback and no toast.
                            if (!result.equals("")) {
                                LogUtil.e(result);
                                JSONObject jsonObject = new JSONObject(result);
                                // optInt gives 0 for a missing key, so a body without code takes
                                // the success branch, and a body without obj reports false.
                                int code = jsonObject.optInt("code");
                                String message = jsonObject.optString("message");
                                int obj = jsonObject.optInt("obj");
                                if (code == 0) {//提交成功
                                    // An obj other than 0 or 1 leaves the callback uncalled.
                                    if (obj == 1) {
                                        callBack.onAsyncTaskSucces(true);
                                    } else if (obj == 0) {
                                        callBack.onAsyncTaskSucces(false);
                                    }

                                } else if (code == 9708) {
                                    // 此错误码不弹出提示
                                }else{
                                    // This path makes no callback, so the caller learns nothing
                                    // beyond the toast.
                                    Toast.makeText(context,""+message,Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // A parse error is printed and reported to the caller as a failure.
                            e.printStackTrace();
                            callBack.onAsyncTaskFailure(e, 0, e.getMessage());
                        }
                    }


                });
    }


}
