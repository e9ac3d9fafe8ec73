/*
 * Shows one school, found by the "id" extra, and lets the user follow it, enter it or stop
 * following it. Each network call runs on a background thread and posts a message to MyHandler on
 * the main thread: 0 for the load, 1 for cancelling and 2 for following. One thread field guards
 * all three requests, so a new one starts only after the handler has cleared the field for the
 * previous one. Follow state lives in ISGZ: empty means not followed, and any other value is the
 * identifier sent when cancelling.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学校关注详情
 * 
 */
public class AttentionActivity extends Activity implements View.OnClickListener {

	private TextView mMoreTextView, mTitleTextView, mNameTextView,
			mNumberTextView, mRemarkTextView, mCencalAddTextView,
			mCancelTextView, mSureTextView;
	private ImageView mBackImageView;// 返回按钮
	private Button mAddButton, mCencalAddButton;

	private RelativeLayout mAddRelativeLayout, mLoginRelativeLayout;

	// 网络线程
	private Thread thread;

	// 网络消息处理
	private MyHandler mHandler = new MyHandler(this);

	// 消息提示类
	private PromptMessage mPromptMessage;

	// 异步图片加载类
	private ImageLoader mImageLoader;

	private Context context;
	private ImageView mPhotoImageView;

	// 业务数据对象
	private ListItemModel model;
	// 传过来的ID
	private String id;

	// 是否关注
	private String ISGZ = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention);
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		context = this;
		mImageLoader = new ImageLoader(context);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras, id stays null and is passed to the data source unchanged.
			id = bundle.getString("id");
		}
		initView();
		loadDataSource();
	}

	private void initView() {
		mAddRelativeLayout = (RelativeLayout) findViewById(R.id.mAddRelativeLayout);
		mLoginRelativeLayout = (RelativeLayout) findViewById(R.id.mLoginRelativeLayout);

		mAddButton = (Button) findViewById(R.id.mAddButton);
		mAddButton.setOnClickListener(this);
		mCencalAddButton = (Button) findViewById(R.id.mCencalAddButton);
		mCencalAddButton.setOnClickListener(this);

		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);

		mPhotoImageView = (ImageView) findViewById(R.id.mPhotoImageView);

		mTitleTextView = (TextView) findViewById(R.id.mTitleTextView);
		mNameTextView = (TextView) findViewById(R.id.mNameTextView);
		mNumberTextView = (TextView) findViewById(R.id.mNumberTextView);
		mRemarkTextView = (TextView) findViewById(R.id.mRemarkTextView);

		mMoreTextView = (TextView) findViewById(R.id.mMoreTextView);
		mMoreTextView.setOnClickListener(this);

		mCencalAddTextView = (TextView) findViewById(R.id.mCencalAddTextView);
		mCencalAddTextView.setOnClickListener(this);
		mCancelTextView = (TextView) findViewById(R.id.mCancelTextView);
		mCancelTextView.setOnClickListener(this);
		mSureTextView = (TextView) findViewById(R.id.mSureTextView);
		mSureTextView.setOnClickListener(this);
	}

	/**
	 * 读取数据
	 */
	private void loadDataSource() {
		// A non-null thread means a request is still pending, so the call does nothing until the
		// handler clears the field.
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Errors are swallowed and model keeps its previous value (null on first
						// load). Message 0 is still sent so the loading prompt closes and the
						// error shows.
						model = BasicDataSource.getSchoolById(id);
					} catch (Exception e) {
					}
					mHandler.sendEmptyMessage(0);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	/**
	 * 绑定数据
	 */
	private void BindViewData() {
		// If the load failed, model is null and this line throws; the handler's case 0 catches
		// that and keeps model null.
		mTitleTextView.setText(model.getTitle());
		mNameTextView.setText(model.getTitle());
		mNumberTextView.setText(model.getId());
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(context);
		}
		mImageLoader
				.DisplayImage(model.getImgUrl(), mPhotoImageView, false);
		// The literal text "null" counts as no value: the remark view keeps its layout text and
		// ISGZ stays empty.
		if (!model.getRemark().equals("null")) {
			mRemarkTextView.setText(model.getRemark());
		}
		if (!model.getCount().equals("null")) {
			// A real count, for example "12", makes ISGZ non-empty, so IsGZ shows the enter
			// button, and "12" becomes the argument for CancelSubscriptions.
			ISGZ = model.getCount();
		}
		//判断是否关注
		IsGZ();
	}
	
	/**
	 * 判断是否关注
	 */
	private void IsGZ(){
		// Empty ISGZ shows the follow label and hides the more link, which is the only way to
		// reach the cancel panel.
		if(ISGZ.equals("")){
			mAddButton.setText("关 注");
			mMoreTextView.setVisibility(View.GONE);
		}else{
			mAddButton.setText("进 入");
			mMoreTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 结束线程
	 */
	private void stopThread() {
		// Only the reference is cleared and the running thread is not stopped; clearing it is what
		// lets the next request pass the null guard.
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
		case R.id.mMoreTextView:
			// The more link toggles the panel that holds the cancel-follow actions.
			if (mAddRelativeLayout.getVisibility() == View.VISIBLE) {
				mAddRelativeLayout.setVisibility(View.GONE);
			} else {
				mAddRelativeLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.mAddButton://关注按钮
			// A missing model means the load failed, so this button retries the load instead of
			// following.
			if (model == null) {
				loadDataSource();
			} else if(ISGZ.equals("")){//没有关注
				AddSubscriptions();
			}else{//已关注，进入
				intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putString("title", model.getTitle());
				intent.putExtras(bundle);
				intent.setClass(this, NewsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.mCencalAddButton:
			mAddRelativeLayout.setVisibility(View.GONE);
			break;
		// Cancel-follow closes the panel and opens the confirmation layout; mSureTextView there
		// sends the request.
		case R.id.mCencalAddTextView:
			mAddRelativeLayout.setVisibility(View.GONE);
			mLoginRelativeLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.mCancelTextView:
			mLoginRelativeLayout.setVisibility(View.GONE);
			break;
		case R.id.mSureTextView:
			mLoginRelativeLayout.setVisibility(View.GONE);
			//取消关注
			CancelSubscriptions();
			break;
		default:
			break;
		}
	}
	/**
	 * 关注
	 */
	private void AddSubscriptions() {
		// Needs a loaded model, because the title goes with the id; onClick calls this only when
		// model is non-null.
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_05));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = BasicDataSource.AddSubscriptions(id,
							model.getTitle());
					Message message = new Message();
					message.what = 2;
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
	 * 取消关注
	 */
	private void CancelSubscriptions() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_04));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// ISGZ holds the value taken from the count or from the follow response, and
					// it identifies the follow being cancelled.
					String result = BasicDataSource
							.CancelSubscriptions(ISGZ);
					Message message = new Message();
					message.what = 1;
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
	 * Holding the activity only weakly means queued messages do not keep a closed activity alive.
	 * The handler is created in a field initializer, so it uses the looper of the thread that
	 * builds the activity.
	 */
	static class MyHandler extends Handler {
		WeakReference<AttentionActivity> mActivity;

		public MyHandler(AttentionActivity activity) {
			mActivity = new WeakReference<AttentionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AttentionActivity activity = mActivity.get();
			// The thread field is cleared before the result is handled, so a request started from
			// the result can pass its null guard.
			activity.stopThread();
			activity.mPromptMessage.CloseLoadingRelativeLayout();
			switch (msg.what) {
			case 0:
				try {
					// Basic.msg carries an error text from the data layer. It is shown, and
					// binding is still tried.
					if (!Basic.msg.equals("")) {
						activity.mPromptMessage.ErrorPrompt(Basic.msg);
					}
					activity.BindViewData();
				} catch (Exception e) {
					Log.i("mlog", "JSON解析异常信息为:" + e.getMessage());
					// the school is not loaded: the follow button loads it again
					activity.model = null;
				}
				break;
			case 1://取消关注
				try {
					String result = msg.obj.toString();
					JSONObject jsonObject = new JSONObject(result);
					// On "YES", the message is shown, an "action.refresh" broadcast is sent, and
					// finish runs 1000 ms later, so the prompt stays visible for a second. Any
					// other state only closes the loading prompt.
					if (jsonObject.getString("State").equals("YES")) {
						activity.mPromptMessage.ErrorPrompt(jsonObject
								.getString("Msg"));
						Intent intent = new Intent("action.refresh");
						activity.sendBroadcast(intent);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								activity.finish();
							}
						}, 1000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2://关注请求
				try {
					String result = msg.obj.toString();
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getString("State").equals("YES")) {
						activity.mPromptMessage.ErrorPrompt(jsonObject
								.getString("Msg"));
						// The "data" object's "id", for example "57", replaces ISGZ, which turns
						// the button into enter and is later sent when cancelling.
						JSONObject object=new JSONObject(jsonObject.getString("data"));
						activity.ISGZ=object.getString("id");
						activity.IsGZ();
						Intent intent = new Intent("action.refresh");
						activity.sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
