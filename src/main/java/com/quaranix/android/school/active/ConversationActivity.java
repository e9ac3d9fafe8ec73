/*
 * Chat screen that shows the partner's name in its title and, on resume, connects to the RongIM
 * service once whenever Basic.isConnection is set. The name comes from Basic.ConversationName, or
 * from the "USERINFO" preferences under the conversation id plus "_Name" when that field is empty.
 */
package com.quaranix.android.school.active;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaranix.android.rong.app.RongCloudEvent;
import com.quaranix.android.school.data.Basic;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/**
 * 对话界面
 * 
 */
public class ConversationActivity extends FragmentActivity implements
		View.OnClickListener {
	// 返回
	private ImageView mBackImageView;
	// 标题
	public TextView mTitleTextView;

	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		// If the preferences also lack the name, the default "" gives the title 与聊天中.
		if (Basic.ConversationName.equals("")) {
			sharedPreferences = getSharedPreferences("USERINFO",
					Context.MODE_PRIVATE);
			Basic.ConversationName = sharedPreferences.getString(
					Basic.ConversationID + "_Name", "");
		}
		mTitleTextView = (TextView) findViewById(R.id.mTitleTextView);
		mTitleTextView.setText("与" + Basic.ConversationName + "聊天中");

		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// The flag is cleared as soon as connect is called, not on success, so a failed connection
		// is not retried on later resumes until the flag is set true again.
		if (Basic.isConnection) {
			// 需要时连接融云服务
			RongIM.connect(Basic.model.getToken(), new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userId) {
					// Event listeners are registered only after a successful connection.
					Log.i("mlog", "连接：onSuccess");
					// 设置事件监听
					RongCloudEvent.getInstance().setOtherListener();
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					Log.i("mlog", "连接：onError");
				}

				@Override
				public void onTokenIncorrect() {
					Log.i("mlog", "连接：onTokenIncorrect");
				}
			});
			Basic.isConnection = false;
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackImageView:
			finish();
			break;
		default:
			break;
		}
	}
}
