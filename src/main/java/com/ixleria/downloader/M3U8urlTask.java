/*
 * Fetches playlist URLs for a course from the video service and passes each one to a callback. The
 * constructor fills the request parameters once, and the sign parameter is computed from the
 * others. start makes a blocking POST through NetUtil.buildPostMethod with the request headers,
 * reads the whole body as UTF-8 and hands it to parseJson. Results go through
 * M3U8UrlRequestCallBack, which can be called several times for one start.
 */
package com.ixleria.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixleria.downloader.entities.DownLoadCourseInfo;
import com.ixleria.downloader.utils.CommonRequestParams;
import com.ixleria.downloader.utils.NetUtil;
import com.ixleria.downloader.utils.RequestHeaderParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3U8urlTask{
	private Context context;
	private String path = "http://mobi.videoservice.example/shark/gaokao/getVideoFiles";
	private String url;
	private M3U8UrlRequestCallBack requestCallBack;
	private Map<String, String> params;

	public M3U8urlTask(Context context, DownLoadCourseInfo courseInfo,
			M3U8UrlRequestCallBack requestCallBack) {
		this.context = context;
		this.requestCallBack = requestCallBack;
		params = new HashMap<String, String>();
		params.put("app_id", "YOUR_APP_ID");
		params.put("userId", courseInfo.getUser_id());
		params.put("vIds", courseInfo.getvId());
		// The sign is computed from the map as filled so far, so it is put in after the other
		// three parameters.
		params.put("sign",
				CommonRequestParams.getSign(params));
	}

	public void start() {
		try {
			HttpMethod httpMethod = NetUtil.buildPostMethod(path,RequestHeaderParams.getHeaderMap(context),params);
			// A status other than 200, or any exception while reading or parsing, ends in
			// onRequestFailed.
			if (httpMethod.getStatusCode() == 200) {
				InputStream is = httpMethod.getResponseBodyAsStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				byte[] buffer = new byte[1024];
				// The whole body is buffered in memory before decoding, so a multibyte character
				// split across reads is still decoded correctly.
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				String result = new String(baos.toByteArray(), "UTF-8");
				parseJson(result);
			} else {
				requestCallBack.onRequestFailed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			requestCallBack.onRequestFailed();
		}
	}

	public void parseJson(String result) throws Exception {
		// An empty body counts as a failed request.
		if (result.equals("")) {
			requestCallBack.onRequestFailed();
			return;
		}
		JSONObject jsonObject = new JSONObject(result);
		int code = jsonObject.optInt("code");
		String message = jsonObject.optString("message");
		JSONArray jsonArray = jsonObject.optJSONArray("obj");
		// Success needs code 0 and an obj array; each object entry gives one onRequestSuccess with
		// its url, so three videos mean three callbacks, while a non-object entry calls
		// onRequestFailed without stopping the loop.
		if (code == 0 && jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject tempJsonObject = jsonArray.optJSONObject(i);
				if (tempJsonObject != null) {
					String m3u8Url = tempJsonObject.optString("url");
					String vId = tempJsonObject.optString("vId");
					requestCallBack.onRequestSuccess(m3u8Url);
				}else {
					requestCallBack.onRequestFailed();
				}
			}
		} else {
			// optString returns an empty string when message is absent, so the toast then shows
			// empty text.
			requestCallBack.onRequestFailed();
			// 在下载线程里调用，提示交给主线程显示
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Both methods run on the thread that called start, and one start can call them more than
	 * once.
	 */
	public interface M3U8UrlRequestCallBack {
		public void onRequestSuccess(String m3u8Url);
		public void onRequestFailed();
	}
}
