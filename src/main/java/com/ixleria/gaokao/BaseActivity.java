package com.ixleria.gaokao;

import android.support.v4.app.FragmentActivity;

/**
 * 应用各页面的基类：FragmentActivity，以便使用 getSupportFragmentManager() 添加 Fragment 与提示框
 */
public class BaseActivity extends FragmentActivity {
}
