/*
 * Edits either the user's name or sex, depending on the "state" extra: "0" shows the name row and
 * "1" shows the sex row. Name, sex, phone, state and title all come from the starting intent.
 * Tapping the boy or girl row changes the sex field and its checkmark. Save checks the name only
 * in name mode, then sends name, sex and phone through BasicDataSource.ModfiyUserInfo on a worker
 * thread. The reply reaches MyHandler on the main thread, and a "YES" State sets result code 6 and
 * finishes after one second. The thread field works as a busy flag, set when a request starts and
 * cleared by the handler.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ModfiyUserInfoActivity extends Activity implements OnClickListener {
	
	private ImageView mBackImageView;
	private TextView mSaveTextView,mTitleTextView;
	private PromptMessage mPromptMessage;
	private EditText mNameEditText;
	private LinearLayout mNameLinearLayout,mSexLinearLayout;
	private RelativeLayout mBoyRelativeLayout,mGirlRelativeLayout;
	private ImageView mMaleImageView,mFemaleImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modfiy_user_info);
		
		mPromptMessage=new PromptMessage(findViewById(R.id.mPromprMessage));
		
		// These fill the fields declared further down, which initView and setGender read right
		// after.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			name=bundle.getString("name");
			phone=bundle.getString("phone");
			sex=bundle.getString("sex");
			state=bundle.getString("state");
			title=bundle.getString("title");
		}
		Log.i("mlog", "sex:"+sex);
		initView();
	}
	
	private void initView(){
		mBoyRelativeLayout=(RelativeLayout)findViewById(R.id.mBoyRelativeLayout);
		mBoyRelativeLayout.setOnClickListener(this);
		mGirlRelativeLayout=(RelativeLayout)findViewById(R.id.mGirlRelativeLayout);
		mGirlRelativeLayout.setOnClickListener(this);
		mMaleImageView=(ImageView)findViewById(R.id.mMaleImageView);
		mFemaleImageView=(ImageView)findViewById(R.id.mFemaleImageView);
		mTitleTextView=(TextView)findViewById(R.id.mTitleTextView);
		mTitleTextView.setText(title);
		mNameLinearLayout=(LinearLayout)findViewById(R.id.mNameLinearLayout);
		mSexLinearLayout=(LinearLayout)findViewById(R.id.mSexLinearLayout);
		mBackImageView=(ImageView)findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		mSaveTextView=(TextView)findViewById(R.id.mSaveTextView);
		mSaveTextView.setOnClickListener(this);
		
		mNameEditText=(EditText)findViewById(R.id.mNameEditText);
		mNameEditText.setText(name);
		
		// Only one of the two rows is shown. A state other than "0" or "1" leaves both rows as the
		// layout sets them.
		if(state.equals("0")){
			mNameLinearLayout.setVisibility(View.VISIBLE);
			mSexLinearLayout.setVisibility(View.GONE);
		}else if(state.equals("1")){
			mNameLinearLayout.setVisibility(View.GONE);
			mSexLinearLayout.setVisibility(View.VISIBLE);
		}
		// This marks the sex passed in through the extras before the user taps anything.
		setGender();
	}
	
	private void setGender(){
		
		// Only "male" and "female" change the checkmarks. Any other value leaves both images as
		// the layout sets them.
		if(sex.equals("male")){
			mMaleImageView.setVisibility(View.VISIBLE);
			mFemaleImageView.setVisibility(View.GONE);
		}else if(sex.equals("female")){
			mMaleImageView.setVisibility(View.GONE);
			mFemaleImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mBackImageView:
			finish();
			break;
		case R.id.mSaveTextView:
			// Only name mode reads and checks the text field. In sex mode the sex value is already
			// set by the row taps, so the request goes out directly.
			if(state.equals("0")){
				name=mNameEditText.getText().toString();
				if("".equals(name)){
					mPromptMessage.ErrorPrompt(getString(R.string.my017));
				}else{
					ModfiyUserInfo();
				}
			}else {
				ModfiyUserInfo();
			}
			break;
		case R.id.mBoyRelativeLayout:
			// The tap only changes the local field and the checkmarks; nothing is sent until save
			// is pressed.
			sex="male";
			setGender();
			break;
		case R.id.mGirlRelativeLayout:
			sex="female";
			setGender();
			break;
		}
		
	}
	
	private String name,sex,phone,state,title;
	private Thread thread;
	private MyHandler mHandler=new MyHandler(this);
	private void ModfiyUserInfo(){
		// While a request is in flight, thread is non-null, so further save taps are ignored.
		if(thread==null){
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_03));
			thread=new Thread(new Runnable() {
				String result = "";
				@Override
				public void run() {
					try{
						// All three values are sent in both modes. The one not being edited keeps
						// the value from the extras, and phone is always passed through unchanged.
						result = BasicDataSource.ModfiyUserInfo(name,sex,phone);
					}catch(Exception ex){}
					// A new Message has what equal to 0, the only case MyHandler handles.
					Message msg=new Message();
					msg.obj=result;
					mHandler.sendMessage(msg);
				}
			});
			if(!thread.isAlive()){
				thread.start();
			}
		}
	}
	
	/**
	 * This only drops the reference that marks a request as busy. A worker that is still running
	 * will still post its reply.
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
	
	static class MyHandler extends Handler {

		/**
		 * The weak reference keeps a pending reply from holding the activity in memory.
		 */
		WeakReference<ModfiyUserInfoActivity> mActivity;

		public MyHandler(ModfiyUserInfoActivity act) {
			mActivity = new WeakReference<ModfiyUserInfoActivity>(act);
		}

		public void handleMessage(Message msg) {
			final ModfiyUserInfoActivity activity = mActivity.get();
			// The flag is cleared before the reply is parsed, so save works again whether the
			// request succeeded or failed.
			activity.stopThread();
			switch (msg.what) {
			case 0:
				try {
					String result = msg.obj.toString();
					JSONObject json = new JSONObject(result);
					if (json.getString("State").equals("YES")) {
						activity.mPromptMessage.LoadingPrompt(true,json.getString("Msg"));
						Handler mhHandler = new Handler();
						mhHandler.postDelayed(new Runnable() { 
							public void run() {
								// Result code 6 lets the starting activity tell a successful save
								// apart from a plain back press, which sets no result.
								activity.setResult(6);
								activity.finish();
							}
						}, 1000);
					}else {
						activity.mPromptMessage.CloseLoadingRelativeLayout();
						activity.mPromptMessage.ErrorPrompt(json.getString("Msg"));
					}

				} catch (Exception ex) {
					Log.i("mlog", "JSON解析异常信息为:" + ex.getMessage());
					activity.mPromptMessage.CloseLoadingRelativeLayout();
					// This branch also covers an empty reply left by a failed request, because ""
					// cannot be parsed as a JSONObject.
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

}
