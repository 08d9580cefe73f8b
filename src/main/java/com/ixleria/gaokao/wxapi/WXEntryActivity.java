/*
 * Receives WeChat callbacks through the shared static IWXAPI in LoginActivity, creating it if it
 * is still null, and always finishes after handling an event.
 */
package com.ixleria.gaokao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixleria.gaokao.user.LoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调页：授权成功时把 code 以 flag 110 交给 LoginActivity，然后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 进程重启后 LoginActivity.iwxapi 可能还没创建
		if (LoginActivity.iwxapi == null) {
			LoginActivity.iwxapi = WXAPIFactory.createWXAPI(this, "WEIXIN_APP_ID_PLACEHOLDER");
		}
		LoginActivity.iwxapi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback intent.
		setIntent(intent);
		LoginActivity.iwxapi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests are not handled; the page just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Cancelled or failed auth and any other response type fall through to finish with no
		// message to LoginActivity.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Intent intent = new Intent(this, LoginActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task, removing pages
			// above it and delivering this intent to its onNewIntent.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("flag", 110);
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
			startActivity(intent);
		}
		finish();
	}
}
