/*
 * Shows the signed-in user's profile page as a fragment and sends taps on its rows to other
 * screens, to a file cleanup or to logout. On each resume it first sends the user to LoginActivity
 * if Basic.model has an empty authentication. It then starts a background thread that fetches user
 * info and posts the raw result to MyHandler. The handler parses the result, fills the name, phone
 * and photo views, saves the avatar to the USERINFO preferences and refreshes the RongIM user
 * cache. The thread field is shared by both sides and blocks a second fetch until the handler
 * clears it.
 */
package com.quaranix.android.school.active;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.lib.FileHelper;
import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MyActivity extends Fragment implements View.OnClickListener {

	private RelativeLayout mModfiyPwdRelativeLayout;
	private RelativeLayout mLoginOutRelativeLayout;
	private RelativeLayout mAboutRelativeLayout;
	private RelativeLayout mUserInfoRelativeLayout;
	private RelativeLayout mChildRelativeLayout;
	private RelativeLayout mSettingRelativeLayout;
	private RelativeLayout mValiRelativeLayout;
	private ImageView mPhotoImageView;
	private TextView mNameTextView;
	private TextView mPhoneTextView;
	private ImageLoader mImageLoader;
	/**
	 * Created when the fragment is constructed, so it delivers messages on that thread's looper,
	 * and it holds the fragment only through a WeakReference.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Non-null while a user-info fetch is pending; getUserInfo starts nothing while it is set, and
	 * stopThread only clears the reference.
	 */
	private Thread thread;
	private SharedPreferences sharedPreferences;
	private PromptMessage mPromptMessage;
	/**
	 * Inflated once and then reused by every later onCreateView call, so the widgets and listeners
	 * set up in initView survive the fragment's view being torn down and rebuilt.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.activity_my, container,false);
			mPromptMessage = new PromptMessage(view.findViewById(R.id.mPromprMessage));
			initView(view);
		}
		// A View can have only one parent, and adding a cached view still attached to the old
		// container makes the framework throw, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override   
	public void onResume() {
		if (Basic.model.getAuthentication().equals("")) { // 没有登录凭证则跳转到登录页
			Intent intent = new Intent();

			intent.setClass(getActivity(), LoginActivity.class);
			getActivity().finish();  
			getActivity().startActivity(intent);
		}
		// Runs even when the login redirect above was taken.
		getUserInfo();
		super.onResume();
	}

	private void initView(View view) {
		mImageLoader = new ImageLoader(getActivity());
		// USERINFO holds AUTOLOGIN, which logout resets, and avatar and tagid, which the handler
		// writes and reads.
		sharedPreferences = getActivity().getSharedPreferences("USERINFO",
				Context.MODE_PRIVATE);
		mPhoneTextView = (TextView) view.findViewById(R.id.mPhoneTextView);
		mNameTextView = (TextView) view.findViewById(R.id.mNameTextView);
		mModfiyPwdRelativeLayout = (RelativeLayout) view.findViewById(R.id.mModfiyPwdRelativeLayout);
		mModfiyPwdRelativeLayout.setOnClickListener(this); 
		mAboutRelativeLayout = (RelativeLayout) view.findViewById(R.id.mAboutRelativeLayout);
		mAboutRelativeLayout.setOnClickListener(this); 
		mUserInfoRelativeLayout = (RelativeLayout) view.findViewById(R.id.mUserInfoRelativeLayout);
		mUserInfoRelativeLayout.setOnClickListener(this);
		mLoginOutRelativeLayout = (RelativeLayout) view.findViewById(R.id.mLoginOutRelativeLayout);
		mLoginOutRelativeLayout.setOnClickListener(this);
		mChildRelativeLayout = (RelativeLayout) view.findViewById(R.id.mChildRelativeLayout);
		mChildRelativeLayout.setOnClickListener(this);
		mPhotoImageView = (ImageView) view.findViewById(R.id.mPhotoImageView);
		mValiRelativeLayout = (RelativeLayout) view.findViewById(R.id.mValiRelativeLayout);
		mValiRelativeLayout.setOnClickListener(this);
		mSettingRelativeLayout = (RelativeLayout) view.findViewById(R.id.mSettingRelativeLayout);
		mSettingRelativeLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Five rows open another screen with the same slide-in animation, which is set right after
		// startActivity so it applies to that transition; the setting row clears files, and logout
		// resets login state.
		switch (v.getId()) {
		case R.id.mUserInfoRelativeLayout:
			startActivity(new Intent().setClass(getActivity(),
					UserInfoActivity.class));
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.mChildRelativeLayout:
			startActivity(new Intent().setClass(getActivity(),
					MyChildActivity.class));
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.mModfiyPwdRelativeLayout:
			startActivity(new Intent().setClass(getActivity(),
					ModfiyPwdActivity.class));
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.mValiRelativeLayout:
			startActivity(new Intent().setClass(getActivity(),
					IdentificationsActivity.class));
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.mSettingRelativeLayout:
			clearFile();
			break;
		case R.id.mAboutRelativeLayout:
			startActivity(new Intent().setClass(getActivity(),
					AboutActivity.class));
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.mLoginOutRelativeLayout:
			// commit writes synchronously, so AUTOLOGIN is false on disk before the host activity
			// finishes and LoginActivity starts.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("AUTOLOGIN", false);
			editor.commit();
			getActivity().finish();
			Intent intent=new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void clearFile() {
		// Deletes under the app root path from AndroidCommonHelper; the false flag is passed
		// through to FileHelper as is.
		FileHelper.deleteFolderFile(AndroidCommonHelper.getRootFilePath(), false);
	}

	private void getUserInfo() {
		// Acts as a guard: while a fetch is in flight, repeated resumes start nothing until the
		// handler calls stopThread.
		if (thread == null) {
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					String result = "";
					try {
						result = BasicDataSource.getUserInfo();
					} catch (Exception e) {
						result = "";
					}
					// A new Message has what equal to 0, which is the only case the handler acts
					// on.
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
	 * Only drops the reference so a later getUserInfo can create a new thread; a running thread
	 * still finishes and posts its message.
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

	/**
	 * Static and holding a WeakReference so a queued message does not keep the fragment alive; it
	 * reads and writes the fragment's private fields directly.
	 */
	static class MyHandler extends Handler {
		WeakReference<MyActivity> mActivity;

		public MyHandler(MyActivity activity) {
			mActivity = new WeakReference<MyActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyActivity activity = mActivity.get();
			// Clearing the guard first lets the next onResume fetch again, whatever the parse
			// outcome.
			activity.stopThread();
			switch (msg.what) {
			case 0:
				JSONObject data;
				try {
					String result = msg.obj.toString();
					JSONObject jsonObject = new JSONObject(result);
					// Any State other than YES shows the server's Msg text and skips both the view
					// update and the RongIM refresh.
					if (jsonObject.getString("State").equals("YES")) {
						data = new JSONObject(jsonObject
								.getString("data"));
						String role;
						// teacher is checked before guardian: with teacher "false" and guardian
						// "true" the name line reads name(家长), and if neither is "true" it falls
						// back to 监护人.
						if(data.getString("teacher").equals("true"))
						{
							role="老师";
						}else{
							if(data.getString("guardian").equals("true"))
							{
								role="家长";
							}else{
								role="监护人";
							}
						}
						activity.mPhoneTextView.setText(data
								.getString("mobile"));
						activity.mNameTextView.setText(data.getString("name")+"("+role+")");
						if(activity.mImageLoader==null)
						{
							activity.mImageLoader=new ImageLoader(activity.getActivity());
						}
						Log.i("mlog", "avatar:" + data.getString("avatar"));
						activity.mImageLoader.DisplayImage(data.getString("avatar")
								, activity.mPhotoImageView,false);
						// The photo fills its parent with a 20-pixel margin on every side;
						// setMargins takes pixels, not dp.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						layoutParams.setMargins(20, 20,20,20);
						activity.mPhotoImageView.setLayoutParams(layoutParams);
					    
					    // Saved only after a successful parse, using the same avatar URL just
					    // handed to the image loader.
					    SharedPreferences.Editor editor = activity.sharedPreferences.edit();
						editor.putString("avatar", data.getString("avatar"));
						editor.commit();
					} else {
						activity.mPromptMessage.ErrorPrompt(jsonObject
								.getString("Msg"));
						break;
					}

				} catch (Exception e) {
					Log.i("mlog", "JSON解析异常信息为:" + e.getMessage());
					// Leaving the switch here keeps data unused, so the RongIM block below runs
					// only after the success branch.
					break;
				}
				try {
						Log.i("mlog",
								"tagid:"+activity.sharedPreferences.getString("tagid",""));
						Log.i("mlog", "image:"
								+ Uri.parse(Basic.model.getImageUrl()));
						// Pushes the stored tagid, the Basic.model real name and the new avatar
						// into RongIM's user cache; exceptions are swallowed, so a cache failure
						// never undoes the view update.
						RongIM.getInstance()
								.refreshUserInfoCache(
										new UserInfo(activity.sharedPreferences.getString(
												"tagid", ""), Basic.model
												.getRealname(), Uri.parse(data.getString("avatar"))));
				} catch (Exception e) {
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
