/*
 * Loads one child's record, found by the "id" extra, on a background thread and lets the handler
 * fill in name, school, class and gender from the JSON reply. Tapping the remark row opens
 * RemarkActivity with the same id. As in the other screens, the thread field blocks a second
 * request until the handler clears it.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 孩子详细信息
 * 
 */
public class ChildInfoActivity extends Activity implements View.OnClickListener {
	// 返回按钮
	private ImageView mBackImageView;

	private RelativeLayout mSearchRemarkRelativeLayout;

	private TextView mNameTextView, mSexTextView, mSchoolNameTextView,
			mClassNameTextView;

	// 网络消息处理
	private MyHandler mHandler = new MyHandler(this);
	// 网络线程
	private Thread thread;
	// 性别
	private String sex;
	/**
	 * Read from the extras in initView, which must run before getUserInfo because the request
	 * thread uses it.
	 */
	private String id;

	// 消息提示类
	private PromptMessage mPromptMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_info);
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();
		getUserInfo();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}
		mSearchRemarkRelativeLayout = (RelativeLayout) findViewById(R.id.mSearchRemarkRelativeLayout);
		mSearchRemarkRelativeLayout.setOnClickListener(this);
		mNameTextView = (TextView) findViewById(R.id.mNameTextView);
		mSexTextView = (TextView) findViewById(R.id.mSexTextView);
		mSchoolNameTextView = (TextView) findViewById(R.id.mSchoolNameTextView);
		mClassNameTextView = (TextView) findViewById(R.id.mClassNameTextView);
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
	}

	/**
	 * 获取用户详细信息
	 */
	private void getUserInfo() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			// result starts as "" so a failed request still posts a message. Parsing "" then
			// throws, and case 0 catches it and reports a network error.
			thread = new Thread(new Runnable() {
				String result = "";

				@Override
				public void run() {
					try {
						result = BasicDataSource.getChildById(id);
					} catch (Exception e) {
					}
					// A new Message keeps what at 0, which is the only case the handler acts on.
					Message message = new Message();
					message.obj = result;
					mHandler.sendMessage(message);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	/**
	 * 结束线程
	 */
	private void stopThread() {
		if (thread != null) {
			thread = null;
		}
	}

	@Override
	public void onDestroy() {
		stopThread();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.mBackImageView:
			finish();
			break;
		case R.id.mSearchRemarkRelativeLayout:
			intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			intent.putExtras(bundle);
			intent.setClass(this, RemarkActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	static class MyHandler extends Handler {
		WeakReference<ChildInfoActivity> mActivity;

		public MyHandler(ChildInfoActivity activity) {
			mActivity = new WeakReference<ChildInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ChildInfoActivity activity = mActivity.get();
			// Clearing the field first lets a later getUserInfo call start a new request.
			activity.stopThread();
			activity.mPromptMessage.CloseLoadingRelativeLayout();
			String result = msg.obj.toString();
			switch (msg.what) {
			case 0:
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The reply is expected as {"State":"YES","data":...}. "data", "school" and
					// "class" are each read as text and parsed again, so a missing key throws and
					// falls into the catch below.
					if (jsonObject.getString("State").equals("YES")) {
						JSONObject object = new JSONObject(jsonObject.getString("data"));
						activity.mNameTextView.setText(object
								.getString("name"));
						JSONObject schoolObject = new JSONObject(object
								.getString("school"));
						activity.mSchoolNameTextView.setText(schoolObject
								.getString("name"));
						JSONObject classObject = new JSONObject(object.getString("class"));
						activity.mClassNameTextView.setText(classObject.getString("name"));
						activity.sex = object.getString("gender");
						// "female" shows 女 and "male" shows 男; any other gender leaves the view's
						// layout text unchanged.
						if (activity.sex.equals("female")) {
							activity.mSexTextView.setText("女");
						} else if (activity.sex.equals("male")) {
							activity.mSexTextView.setText("男");
						}
					} else {
						// A state other than "YES" shows the server's "Msg" text.
						activity.mPromptMessage.ErrorPrompt(jsonObject
								.getString("Msg"));
					}
				} catch (Exception e) {
					// Any failure in parsing, including the empty result left by a failed request,
					// ends here with the generic user_21 error.
					Log.i("mlog", "JSON解析异常信息为:" + e.getMessage());
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
