package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ app's sign-in screen (QQ sign-in SDK): the user at once agrees, and the screen
 * answers result 10101 with the signed-in QQ account (system property standin.qq.openid, default
 * QQ_OPENID_0001) and a fresh access token.
 */
public class AuthActivity extends Activity {

    static final String KEY_RESPONSE = "key_response";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject response = new JSONObject()
                    .put("ret", 0)
                    .put("openid", System.getProperty("standin.qq.openid", "QQ_OPENID_0001"))
                    .put("access_token", UUID.randomUUID().toString().replace("-", ""))
                    .put("expires_in", 7776000);
            setResult(Tencent.RESULT_LOGIN, new Intent().putExtra(KEY_RESPONSE, response.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
