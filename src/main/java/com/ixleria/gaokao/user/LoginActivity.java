/*
 * Login screen that turns one of three sign-in routes into a session id, then loads and stores the
 * user. Two text watchers keep the login button enabled only while both fields hold text, and show
 * each field's clear button while that field is non-empty. Password login goes straight from
 * LoginAsyncTask to getUserInfo. WeChat starts in weixinLogin and resumes when an intent carrying
 * the auth code reaches onCreate or onNewIntent; it then runs the token, profile and
 * ThirdLoginAsyncTask steps in turn. QQ runs the Tencent login, BaseUiListener, GetQQUserInfo and
 * its own ThirdLoginAsyncTask. The WeChat API, the Tencent instance and the QQ UserInfo sit in
 * static fields, created lazily and shared by every instance of this screen.
 */
package com.ixleria.gaokao.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.user.entity.WeixinEntity;
import com.ixleria.gaokao.user.entity.WeixinUserInfo;
import com.ixleria.gaokao.user.task.GetUserInfoAsyncTask;
import com.ixleria.gaokao.user.task.GetWeixinAccessTokenAsyncTask;
import com.ixleria.gaokao.user.task.GetWeixinUserInfoAsyncTask;
import com.ixleria.gaokao.user.task.LoginAsyncTask;
import com.ixleria.gaokao.user.task.ThirdLoginAsyncTask;
import com.ixleria.downloader.utils.LogUtil;
import com.ixleria.gaokao.utils.PlatformType;
import com.ixleria.gaokao.widget.CustomToast;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handles login by username and password, WeChat or QQ. Every login ends in getUserInfo.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private ImageView login_close;
    private EditText et_username;
    private EditText et_password;
    private Button btn_login;
    private Button password_clear, login_clear;
    /**
     * Fetched in onCreate and used only by onTouchEvent to hide the keyboard, so it is null until
     * onCreate has run.
     */
    InputMethodManager manager;

    /**
     * Static, so the instance created by the first weixinLogin call is reused by every later
     * LoginActivity; being public, other classes can also reach it.
     */
    public static IWXAPI iwxapi; //微信openapi

    /**
     * QQ登录开始
     */
    private static Tencent mTencent;
    /**
     * Replaced on every GetQQUserInfo call and kept static like the Tencent instance.
     */
    private static UserInfo mInfo;

    /**
     * QQ登录结束
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be set before any touch reaches onTouchEvent, which dereferences it without a null
        // check.
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        initUI();
        // Covers a fresh launch whose intent already carries the WeChat result; onNewIntent covers
        // an instance that is already running.
        handleWXlogin(getIntent());
    }

    /**
     * Binds views and click listeners; the two watchers below then keep the login button and the
     * clear buttons in step with the fields.
     */
    private void initUI() {
        login_close = (ImageView) findViewById(R.id.login_close);
        login_close.setOnClickListener(this);

        login_clear = (Button) findViewById(R.id.login_clear);
        login_clear.setOnClickListener(this);
        password_clear = (Button) findViewById(R.id.password_clear);
        password_clear.setOnClickListener(this);
        et_username = (EditText) findViewById(R.id.et_username);
        // Re-evaluates on every username edit. For example, username "a" with an empty password
        // shows the username clear button but keeps login disabled; deleting the last character
        // disables login and hides the button.
        et_username.addTextChangedListener(new TextWatcher() {


            CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    String password = et_password.getText().toString();
                    if (!TextUtils.isEmpty(password)) {
                        btn_login.setEnabled(true);
                    } else {
                        btn_login.setEnabled(false);
                    }
                    // INVISIBLE rather than GONE keeps the clear button's space, so the layout
                    // does not shift as text appears or disappears.
                    login_clear.setVisibility(View.VISIBLE);
                } else {
                    btn_login.setEnabled(false);
                    login_clear.setVisibility(View.INVISIBLE);
                }


            }
        });
        et_password = (EditText) findViewById(R.id.et_password);
        // Mirror of the username watcher with the roles swapped, so the button state depends on
        // both fields whichever one changed last.
        et_password.addTextChangedListener(new TextWatcher() {

            CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    String username = et_username.getText().toString();
                    if (!TextUtils.isEmpty(username)) {
                        btn_login.setEnabled(true);
                    } else {
                        btn_login.setEnabled(false);
                    }
                    password_clear.setVisibility(View.VISIBLE);
                } else {
                    btn_login.setEnabled(false);
                    password_clear.setVisibility(View.INVISIBLE);
                }

            }
        });

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        // Disabled at start because no watcher has run yet to enable it.
        btn_login.setEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The framework calls this when an intent is delivered to this existing instance; passing
        // it to handleWXlogin lets a WeChat result reach the running screen.
        super.onNewIntent(intent);
        handleWXlogin(intent);
    }

    public void handleWXlogin(Intent intent) {
        // A missing extra reads as 0, so an ordinary launch does nothing here; only an intent
        // whose flag equals 110 has its "code" extra passed on to the token step.
        int flag = intent.getIntExtra("flag", 0);
        if (flag == 110) {
            String code = intent.getStringExtra("code");
            getWXAccessToken(code);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; ids with empty branches take no action.
        if (v.getId() == R.id.login_close) {
            finish();
        } else if (v.getId() == R.id.password_clear) {
            et_password.setText("");
        } else if (v.getId() == R.id.login_clear) {
            et_username.setText("");
        } else if (v.getId() == R.id.btn_login) {
            login();

        } else if (v.getId() == R.id.iv_login_other_weixin) {
            weixinLogin();
        } else if (v.getId() == R.id.iv_login_other_qq) {
            qqLogin();
        } else if (v.getId() == R.id.iv_login_other_baidu) {

        } else if (v.getId() == R.id.tv_get_password) {

        }
    }

    /**
     * Re-checks both fields even though the button is disabled while either is empty, because this
     * method is public and can be called directly.
     */
    public void login() {
        final String userName = et_username.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(LoginActivity.this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        String password = et_password.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        // On success the task's result is cast to the String session id and passed on; the failure
        // callback does nothing, leaving the user on this screen.
        LoginAsyncTask loginAsyncTask = new LoginAsyncTask(this, userName, password, new BaseAsyncTask.AsyncTaskCallBack() {

            @Override
            public void onAsyncTaskSucces(Object object) { //获得sid再次请求用户详细信息
                String sid = (String) object;
                getUserInfo(sid);
            }

            @Override
            public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {

            }
        });
    }

    /**
     * 获取用户信息,用于登陆和第三方登录
     *
     * @param sid
     */
    public void getUserInfo(final String sid) {
        // Final step shared by every route: the sid from password or third-party login is turned
        // into a UserEntity.
        GetUserInfoAsyncTask getUserInfoAsyncTask =
                new GetUserInfoAsyncTask(this, sid, new BaseAsyncTask.AsyncTaskCallBack() {
                    @Override
                    public void onAsyncTaskSucces(Object object) {
                        CustomToast.makeText(LoginActivity.this, R.drawable.ic_right, R.string.login_sucess, Toast.LENGTH_SHORT).show();

                        // The result must be a UserEntity. It is saved through UserHelper before
                        // finish(), so the user is already stored by the time this screen closes.
                        UserEntity userEntity = (UserEntity) object;
                        UserHelper.getInstance(LoginActivity.this).addUser(userEntity);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The analytics event carries only the user id, under the key "userID".
                        map.put("userID", userEntity.getUser_id());
                        /**
                         * 登陆成功在此统计用户友盟事件
                         */
                        MobclickAgent.onEvent(LoginActivity.this,"gaokao_User_Login",map);
                        /**
                         * 登陆成功关闭登录页
                         */
                        finish();
                    }

                    @Override
                    public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {

                    }
                });
    }

    /**
     * 微信登录开始
     */
    public void weixinLogin() {
        // The API object is created once and kept in the static field, while registerApp runs
        // again on every call.
        if (iwxapi == null) {
            iwxapi = WXAPIFactory.createWXAPI(this, "WEIXIN_APP_ID_PLACEHOLDER");
        }
        // 将该app注册到微信
        iwxapi.registerApp("WEIXIN_APP_ID_PLACEHOLDER");
        // 将用户同意授权获取code
        boolean isWXinstalled = iwxapi.isWXAppInstalled();
        // Without the client installed, no request is sent and the user sees only a toast.
        if (!isWXinstalled) {
            Toast.makeText(this, "未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // Requests user-info access, which the nickname lookup in getWeixinUserInfo relies on.
            req.scope = "snsapi_userinfo";
            req.state = "ixleriaGaokao_wx_login";
            // A false result means the request could not be handed to WeChat. A true result only
            // starts the flow, whose auth code later comes back through handleWXlogin.
            boolean isstarted = iwxapi.sendReq(req);
            if (!isstarted)
                Toast.makeText(this, "唤醒微信失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 去获取token
     *
     * @param code
     */
    public void getWXAccessToken(String code) {
        // Second WeChat step: the code is exchanged for a WeixinEntity, whose access token and
        // openid go on to getWeixinUserInfo.
        GetWeixinAccessTokenAsyncTask getWeixinAccessTokenAsyncTask = new GetWeixinAccessTokenAsyncTask(this,
                code, new BaseAsyncTask.AsyncTaskCallBack() {
            @Override
            public void onAsyncTaskSucces(Object object) {
                WeixinEntity weixinEntity = (WeixinEntity) object;
                getWeixinUserInfo(weixinEntity.getAccess_token(), weixinEntity.getOpenid());
            }

            @Override
            public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {

            }
        });
    }

    /**
     * 根据微信返回的user_access_token和openID去获取用户信息
     */
    public void getWeixinUserInfo(final String access_token, String openid) {
        // Third step. access_token is final because the callback forwards it to the server login
        // as the verification token.
        GetWeixinUserInfoAsyncTask getWeixinUserInfoAsyncTask = new GetWeixinUserInfoAsyncTask(this, access_token, openid, new BaseAsyncTask.AsyncTaskCallBack() {
            @Override
            public void onAsyncTaskSucces(Object object) {
                WeixinUserInfo weixinUserInfo = (WeixinUserInfo) object;
                // The openid is read from the profile rather than from the token response, and
                // PlatformType.WEIXIN marks which provider the server login is for.
                weixinLogin2Server(PlatformType.WEIXIN.getValue(), weixinUserInfo.getOpenid(), weixinUserInfo.getNickname(), access_token);
            }

            @Override
            public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {

            }
        });
    }

    /**
     * 第三方到自有平台登录--下同
     *
     * @param domain          第三方平台
     * @param domain_uid      平台用户唯一标识
     * @param domain_uname    平台用户昵称
     * @param domain_uname_ac 用于验证的access_token
     */
    public void weixinLogin2Server(final String domain, final String domain_uid, final String domain_uname, final String domain_uname_ac) {
       //new 第三方登陆；
        ThirdLoginAsyncTask thirdLoginAsyncTask =
                new ThirdLoginAsyncTask(this, domain, domain_uid, domain_uname, domain_uname_ac,
                        new BaseAsyncTask.AsyncTaskCallBack() {
                            // Same sid hand-off as password login; QQ builds its own
                            // ThirdLoginAsyncTask in GetQQUserInfo instead of calling this method.
                            @Override
                            public void onAsyncTaskSucces(Object object) {
                                String sid = (String) object;
                                getUserInfo(sid);
                            }

                            @Override
                            public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {

                            }
                        });
    }

    /**
     * 微信登录结束
     */

    /**
     * QQ登录开始
     */
    public void qqLogin() {
        // The Tencent instance is created once and kept static, so a session from an earlier login
        // is still seen here; while it is valid no login runs and only a toast appears.
        if (mTencent == null) {
            mTencent = Tencent.createInstance("QQ_APP_ID_PLACEHOLDER", this);
        }
        if (!mTencent.isSessionValid()) {
            IUiListener listener = new BaseUiListener();
            //all表示获取所有权限
            mTencent.login(this, "all", listener);
        } else {
            Toast.makeText(LoginActivity.this, "已登录", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Toast.makeText(LoginActivity.this, "resultCode:" + resultCode, Toast.LENGTH_SHORT).show();
        // Only the request and result pair 10100 and 10101 is handed to the Tencent SDK, which
        // then reports through BaseUiListener; every result still reaches the default handling
        // below.
        if (requestCode == 10100) {
            if (resultCode == 10101) {
                IUiListener listener = new BaseUiListener();
                // Relies on mTencent having been created by qqLogin, the only place that sets it.
                mTencent.handleLoginData(data, listener);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity receives only touches that no view has consumed; a press on such an empty
        // area hides the keyboard of the focused view, and the event still goes to the default
        // handler.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receives the QQ login result; onComplete reads access_token and openid with optString, which
     * returns an empty string instead of throwing when a key is missing, then starts the profile
     * lookup.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            LogUtil.e("logininfo :" + response.toString());
            //返回的access_token和openid用于对用户登录信息的验证
            JSONObject values = (JSONObject) response;
            String access_token = values.optString("access_token");
            String openid = values.optString("openid");
            GetQQUserInfo(access_token, openid);
        }

        @Override
        public void onError(UiError uiError) {
            // Errors are shown as a toast with the SDK's detail text, while a cancel is ignored.
            Toast.makeText(LoginActivity.this, "onError: " + uiError.errorDetail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }

    }

    /**
     * 得到QQ用户信息
     */
    private void GetQQUserInfo(final String access_token, final String openid) {
        // On the profile response the nickname becomes domain_uname, and the openid and
        // access_token captured from the login step go to the server with the QQ platform value,
        // mirroring weixinLogin2Server.
        IUiListener listener = new IUiListener() {
            @Override
            public void onComplete(Object response) { //得到用户信息
                LogUtil.e("QQuserinfo:" + response.toString());
                JSONObject json = (JSONObject) response;
                String domain_uname = json.optString("nickname");
                String figureurl_2 = json.optString("figureurl_2");
                ThirdLoginAsyncTask thirdLoginAsyncTask = new ThirdLoginAsyncTask(LoginActivity.this, PlatformType.QQ.getValue(), openid, domain_uname, access_token, new BaseAsyncTask.AsyncTaskCallBack() {
                    @Override
                    public void onAsyncTaskSucces(Object object) {
                        String sid = (String) object;
                        LogUtil.e("QQLogin sid:" + sid);
                        getUserInfo(sid);
                    }

                    @Override
                    public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg) {

                    }
                });
            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }
        };
        // The UserInfo request uses mTencent's current token, not the access_token argument, which
        // is used only for the server login.
        mInfo = new UserInfo(this, mTencent.getQQToken());
        mInfo.getUserInfo(listener);
    }

    @Override
    public void finish() {
        // Overridden so every close, including the one after a successful login, plays the
        // buttomout exit animation and no enter animation.
        super.finish();
        overridePendingTransition(0, R.anim.buttomout);
    }
}
