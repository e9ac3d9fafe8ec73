/*
 * Shows a login form prefilled from the "USERINFO" preferences, checks the input, and then runs
 * two network calls one after the other on background threads: first BasicDataSource.UserLogin,
 * then, if that succeeds, BasicDataSource.getUserInfo. Each thread sends its raw response string
 * to MyHandler, tagged what=0 for login and what=1 for user info. The handler parses the JSON,
 * fills the shared Basic.model, writes preferences, and after the second step opens
 * MainFragmentTabActivity. The thread field works as a busy flag: a request starts only while it
 * is null, and the handler clears it before handling each reply, so the info request can start
 * from inside the login reply.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.lib.FileHelper;
import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class LoginActivity extends Activity implements OnClickListener {
	private ImageView mHearPhotoImageView;
	private TextView mRemberPwdTextView;
	public EditText mLoginNameEditText;
	public EditText mLoginPwdEditText;
	public Button mLoginButton;
	public String loginName;
	public String loginPwd;
	public PromptMessage mPromptMessage;
	/**
	 * Non-null while a request is in flight, so further taps on the login button are ignored until
	 * MyHandler calls stopThread.
	 */
	public Thread thread;
	/**
	 * Built on the main thread with the activity, so handleMessage runs on the UI thread; it holds
	 * the activity only through a weak reference.
	 */
	public MyHandler mHandler = new MyHandler(this);
	private ImageLoader mImageLoader;
	private Context context;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features can only be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		View view = this.findViewById(R.id.mPromprMessage);
		mPromptMessage = new PromptMessage(view);

		initView();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		mHearPhotoImageView = (ImageView) findViewById(R.id.mHearPhotoImageView);
		mRemberPwdTextView = (TextView) findViewById(R.id.mRemberPwdTextView);
		mRemberPwdTextView.setOnClickListener(this);
		mLoginNameEditText = (EditText) findViewById(R.id.mLoginNameEditText);
		mLoginPwdEditText = (EditText) findViewById(R.id.mLoginPwdEditText);
		mLoginButton = (Button) findViewById(R.id.mLoginButton);
		mLoginButton.setOnClickListener(this);
		// 取得已经登录用户的信息
		sharedPreferences = getSharedPreferences("USERINFO", 0);
		mLoginNameEditText.setText(sharedPreferences.getString("USERNAME", ""));
		// Each field falls back to "" when nothing is saved; a successful login removes USERPWD,
		// so after that the password field starts empty.
		mLoginPwdEditText.setText(sharedPreferences.getString("USERPWD", ""));
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(context);
		}
		// The avatar URL is only present after an earlier user-info fetch saved it, so a
		// first-time user sees the default image.
		if(!sharedPreferences.getString("avatar", "").equals("")){
			mImageLoader.DisplayImage(sharedPreferences.getString("avatar", ""),
					mHearPhotoImageView,
					false);
		}
		// 删除缓存目录
		FileHelper.deleteFolderFile(AndroidCommonHelper.getRootFilePath(), false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mLoginButton:// 登录
			ValiLogin();
			break;
		case R.id.mRemberPwdTextView:// 忘记密码
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RemberPwdActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	/**
	 * 登录验证
	 */
	private void ValiLogin() {
		// The values are copied into fields so the background Runnable reads exactly what was on
		// screen at the time of the tap.
		loginName = mLoginNameEditText.getText().toString();
		loginPwd = mLoginPwdEditText.getText().toString();

		if ("".equals(loginName)) {
			mPromptMessage.ErrorPrompt(getString(R.string.user_08));
		} else if ("".equals(loginPwd)) {
			mPromptMessage.ErrorPrompt(getString(R.string.user_09));
		} else if (loginName.length() != 11) {
			mPromptMessage.ErrorPrompt(getString(R.string.user_10));
		} else {
			// A second tap while a request is running does nothing and shows no message.
			if (thread == null) {
				mPromptMessage.LoadingPrompt(false,
						getString(R.string.loading_02));
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Stays "" when UserLogin throws, so case 0 in the handler takes its
						// empty-result branch and just closes the loading prompt.
						String result = "";
						try {
							result = BasicDataSource.UserLogin(loginName,
									loginPwd);
						} catch (Exception e) {
							Log.i("mlog", "异常信息为:" + e.getMessage());
						}
						Message message = new Message();
						message.what = 0;
						message.obj = result;
						mHandler.sendMessage(message);
					}
				});
				// A freshly built thread is never alive, so it always starts here.
				if (!thread.isAlive()) {
					thread.start();
				}
			}
		}

	}

	// 停止线程
	private void stopThread() {
		if (thread != null) {
			this.mHandler.removeCallbacks(thread);
			thread = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopThread();
		super.onDestroy();
	}

	/**
	 * 登录成功后获取用户其他数据
	 */
	private void getUserInfo() {
		// When called from the login reply this is always null, because the handler has already
		// run stopThread.
		if (thread == null) {
			thread = new Thread(new Runnable() {
				// Stays "" if getUserInfo throws; parsing "" in case 1 then throws, and that path
				// shows the generic user_21 error.
				String result = "";

				@Override
				public void run() {
					try {
						result = BasicDataSource.getUserInfo();
					} catch (Exception e) {

					}
					Message message = new Message();
					message.obj = result;
					message.what = 1;
					mHandler.sendMessage(message);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	/**
	 * 监听手机中的后退键
	 */
	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so this activity stays in
		// its task.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	static class MyHandler extends Handler {
		WeakReference<LoginActivity> mActivity;

		public MyHandler(LoginActivity avtivity) {
			mActivity = new WeakReference<LoginActivity>(avtivity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = mActivity.get();
			// Clearing the thread first lets getUserInfo, or a later tap, start a new request.
			activity.stopThread();
			// The runnables always put a String in obj, never null.
			String result = msg.obj.toString();
			switch (msg.what) {
			case 0:
				try {
					if (!result.equals("")) {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("State").equals("YES")) {
							
							// The "data" field is read as a string and then parsed a second time
							// as its own object.
							JSONObject object = new JSONObject(jsonObject
									.getString("data"));
							
							// This "value" string becomes the authentication value;
							// MainFragmentTabActivity.onResume goes back to login when it is
							// empty.
							Basic.model.setAuthentication(object.getString("value"));
							Basic.model.setLoginName(activity.mLoginNameEditText
									.getText().toString());
							Basic.model.setLoginPwd(activity.mLoginPwdEditText
									.getText().toString());
							// 将token存入sharedPreferences
							Editor editor = activity.sharedPreferences.edit();
							editor.putString("Authentication",
									object.getString("value"));
							editor.putString("USERNAME",
									activity.mLoginNameEditText.getText()
											.toString());
							// the password itself is not kept
							editor.remove("USERPWD");
							// This saves whatever token Basic.model already holds; case 1
							// overwrites it with the rcToken from the user-info reply.
							editor.putString("TOKEN", Basic.model.getToken());
							// 设置自动登录
							editor.putBoolean("AUTOLOGIN", true);
							editor.commit();
							// 获取用户信息
							activity.getUserInfo();
						} else {
							activity.mPromptMessage
									.CloseLoadingRelativeLayout();
							activity.mPromptMessage.ErrorPrompt(jsonObject
									.getString("Msg"));
						}
					} else {
						activity.mPromptMessage.CloseLoadingRelativeLayout();
					}
					// Runs after every case-0 branch, so a non-empty Basic.msg adds the user_21
					// error even after a successful login.
					if (!Basic.msg.equals("")) {
						activity.mPromptMessage
								.ErrorPrompt(activity.getString(R.string.user_21));
					}
				} catch (JSONException e) {
					Log.i("mlog", "JSON解析异常信息为:" + e.getMessage());
					activity.mPromptMessage.CloseLoadingRelativeLayout();
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			case 1:
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getString("State").equals("YES")) {
						JSONObject object = new JSONObject(jsonObject
								.getString("data"));
						Basic.model.setRealname(object.getString("name"));
						// Any value other than the text "true" makes the user a non-teacher.
						if (object.getString("teacher").equals("true")) {
							Basic.model.setTeacher(true);
						} else {// 不独立老师身份
							Basic.model.setTeacher(false);
						}
						JSONArray jsonArray = new JSONArray(object.getString("schools"));
						// Admin is false unless a school is "supervising"; the loop stops at the
						// first one.
						Basic.model.setAdmin(false);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject mjsonObject = jsonArray.getJSONObject(i);
							if(mjsonObject.getString("supervising").equals("true")){
								Basic.model.setAdmin(true);
								break;
							}
						}
						// rcToken is the token MainFragmentTabActivity passes to RongIM.connect.
						Basic.model.setToken(object.getString("rcToken"));
						Basic.model.setImageUrl(object.getString("avatar"));
						Basic.model.setCount(object.getString("notifications"));
						Editor editor = activity.sharedPreferences.edit();
						editor.putString("TOKEN", Basic.model.getToken());
						editor.putString("REALNAME", object.getString("name"));
						editor.putBoolean("ISTEACHER", Basic.model.isTeacher());
						editor.putBoolean("ISADMIN", Basic.model.isAdmin());
						editor.putString("avatar", Basic.model.getImageUrl());
						editor.putString("notifications", Basic.model.getCount());
						editor.commit();
						activity.mPromptMessage.CloseLoadingRelativeLayout();
						// 跳转到应用首页
						activity.startActivity(new Intent().setClass(activity,
								MainFragmentTabActivity.class));
						activity.overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						// Finishing means that pressing back on the main screen does not return to
						// this login form.
						activity.finish();
					} else {
						activity.mPromptMessage.CloseLoadingRelativeLayout();
						activity.mPromptMessage.ErrorPrompt(jsonObject
								.getString("Msg"));
					}
				} catch (Exception e) {
					Log.i("mlog", "JSON解析异常信息为:" + e.getMessage());
					activity.mPromptMessage.CloseLoadingRelativeLayout();
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

}
