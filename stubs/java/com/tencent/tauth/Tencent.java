package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for QQ Connect's Tencent (QQ sign-in SDK). login() starts the stand-in QQ app
 * (AuthActivity) for result 10100; its answer (result 10101) comes back through handleLoginData.
 */
public class Tencent {

    static final int REQUEST_LOGIN = 10100;
    static final int RESULT_LOGIN = 10101;

    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        // appId and context are ignored in this stub, while QQ Connect's createInstance ties the
        // instance to that app id.
        return new Tencent();
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent(activity, AuthActivity.class), REQUEST_LOGIN);
    }

    /** Reads the QQ app's answer, keeps the token and hands the answer on; no answer is a cancel. */
    public void handleLoginData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(AuthActivity.KEY_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad login data", e.getMessage()));
            return;
        }
        token.setToken(json.optString("openid"), json.optString("access_token"), json.optLong("expires_in"));
        listener.onComplete(json);
    }

    public QQToken getQQToken() {
        return token;
    }
}
