/*
 * Launch screen that starts either LoginActivity or MainFragmentTabActivity, based on
 * Basic.IsLogin, then finishes itself.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.quaranix.android.school.data.Basic;

/**
 * 启动页：已登录进入首页，否则进入登录页
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		Intent intent = new Intent();
		// An empty string from IsLogin means not logged in.
		if (Basic.IsLogin(this).equals("")) {
			intent.setClass(this, LoginActivity.class);
		} else {
			intent.setClass(this, MainFragmentTabActivity.class);
		}
		startActivity(intent);
		// Finishing keeps the launch screen out of the back stack, so Back from the next screen
		// does not return here.
		finish();
	}
}
