/*
 * Password-change screen that checks three entry fields and sends the old and new password through
 * BasicDataSource.ModfiyPwd on a worker thread. The worker posts the raw reply string to MyHandler
 * on the main thread, which parses it as JSON with "State" and "Msg" keys. On "YES" it shows the
 * message and finishes the activity one second later; otherwise it shows the server message or a
 * generic error. The thread field acts as a busy flag: it is set when a request starts and cleared
 * by the handler, so repeated taps cannot start overlapping requests.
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
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ModfiyPwdActivity extends Activity implements OnClickListener {

	private ImageView mBackImageView;
	private TextView mSaveTextView;
	private EditText mOldPwdEditText,mNewPwdEditText,mConfirmNewPwdPwdEditText;
	private PromptMessage mPromptMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modfiy_pwd);
		// PromptMessage wraps the included prompt view and shows the loading and error messages
		// for this screen.
		mPromptMessage=new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();
	}
	
	private void initView(){
		mBackImageView=(ImageView)findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		mSaveTextView=(TextView)findViewById(R.id.mSaveTextView);
		mSaveTextView.setOnClickListener(this);
		
		mOldPwdEditText=(EditText)findViewById(R.id.mOldPwdEditText);
		mNewPwdEditText=(EditText)findViewById(R.id.mNewPwdEditText);
		mConfirmNewPwdPwdEditText=(EditText)findViewById(R.id.mConfirmNewPwdPwdEditText);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mBackImageView:
			finish();
			break;
		case R.id.mSaveTextView:
			ValiLogin();
			break;
		}
	}
	
	/**
	 * These are written on the main thread before the worker starts, and the worker reads them
	 * when it sends the request.
	 */
	private String oldPwd,newPwd,conNewPwd;
	private void ValiLogin(){
		oldPwd=mOldPwdEditText.getText().toString();
		newPwd=mNewPwdEditText.getText().toString();
		conNewPwd=mConfirmNewPwdPwdEditText.getText().toString();
		// The checks run in order and only the first failure is shown. For example, old "a", new
		// "b" and confirm "c" pass the empty checks and stop at the mismatch message.
		if ("".equals(oldPwd)) {
			mPromptMessage.ErrorPrompt(getString(R.string.user_16));
		} else if ("".equals(newPwd)) {
			mPromptMessage.ErrorPrompt(getString(R.string.user_17));
		} else if ("".equals(conNewPwd)) {
			mPromptMessage.ErrorPrompt(getString(R.string.user_18));
		} else if(!newPwd.equals(conNewPwd)){
			mPromptMessage.ErrorPrompt(getString(R.string.user_19));
		} else {
			ModfiyPwd();
		}
	}
	
	private Thread thread;
	/**
	 * Built during field setup on the main thread, so the handler delivers messages on that
	 * thread's looper.
	 */
	private MyHandler mHandler=new MyHandler(this);
	private void ModfiyPwd(){
		// While a request is in flight, thread is non-null, so a second tap on save does nothing.
		if(thread==null){
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_03));
			thread=new Thread(new Runnable() {
				String result = "";
				@Override
				public void run() {
					try{
						// On an exception, result stays empty. The handler's JSON parse then
						// fails, and it reports a network error.
						result = BasicDataSource.ModfiyPwd(oldPwd,newPwd);
					}catch(Exception ex){}
					// A new Message has what equal to 0, which is the case MyHandler acts on.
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
	 * This only clears the reference that serves as the busy flag; a running worker keeps going
	 * and still posts its reply.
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
		 * The weak reference keeps a queued reply from holding on to the activity.
		 */
		WeakReference<ModfiyPwdActivity> mActivity;

		public MyHandler(ModfiyPwdActivity act) {
			mActivity = new WeakReference<ModfiyPwdActivity>(act);
		}

		public void handleMessage(Message msg) {
			final ModfiyPwdActivity activity = mActivity.get();
			// The flag is cleared before parsing, so the user can press save again after either
			// outcome.
			activity.stopThread();
			switch (msg.what) {
			case 0:
				try {
					String result = msg.obj.toString();
					JSONObject json = new JSONObject(result);
					if (json.getString("State").equals("YES")) {
						activity.mPromptMessage.LoadingPrompt(true,json.getString("Msg"));
						// The one-second delay leaves the success message on screen before the
						// activity closes.
						Handler mhHandler = new Handler();
						mhHandler.postDelayed(new Runnable() { 
							public void run() {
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
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

}
