/*
 * Empty screen class: it adds no members and relies entirely on BaseActivity.
 */
package com.ixleria.gaokao.user;

import com.ixleria.gaokao.BaseActivity;

public class RegisterActivity extends BaseActivity {
}
