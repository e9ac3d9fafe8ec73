/*
 * Runs the about screen. It shows a version label built from the package's version code and opens
 * help, terms or feedback screens. It also runs an update check both when the screen opens and
 * when the version row is tapped. Both checks post the same updateCheckRunnable to a main-thread
 * Handler, and it shows UpdateManager's notice dialog only when isUpdate returns true.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;

public class UpdataActivity extends Activity implements View.OnClickListener
{

	/** 意见反馈 **/
	private RelativeLayout mFeedBackRelativeLayout;
	/** 用户帮助 **/
	private RelativeLayout mUserHelperRelativeLayout;
	/** 使用条款 **/
	private RelativeLayout mUseRelativeLayout;
	/** 版本号 **/
	private RelativeLayout mVersionRelativeLayout;
	private ImageView mBackImageView;
	private TextView mVersionTextView;
	
	private Context context;
	public PromptMessage mPromptMessage; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		context=this;
		// Created before initView and the update check so both can use it.
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();
		//更新
		Handler mHandler= new Handler();
		// Posting defers the check until after onCreate returns, so the content view is already
		// set when a dialog appears.
		mHandler.post(updateCheckRunnable);   
		
	}
	@Override
	protected void onResume() 
	{
Log.i("mlog", "123");
		super.onResume();
	}
	
	private void initView()
	{
		mVersionRelativeLayout=(RelativeLayout) this.findViewById(R.id.mVersionRelativeLayout);
		mVersionRelativeLayout.setOnClickListener(this);
		
		mUserHelperRelativeLayout=(RelativeLayout) this.findViewById(R.id.mUserHelperRelativeLayout);
		mUserHelperRelativeLayout.setOnClickListener(this);
		mFeedBackRelativeLayout=(RelativeLayout) this.findViewById(R.id.mFeedBackRelativeLayout);
		mFeedBackRelativeLayout.setOnClickListener(this);
		mUseRelativeLayout=(RelativeLayout) this.findViewById(R.id.mUseRelativeLayout);
		mUseRelativeLayout.setOnClickListener(this);
		mBackImageView=(ImageView) this.findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		
		mVersionTextView=(TextView) this.findViewById(R.id.mVersionTextView);
		// For example, version code 7 shows "V1.0.7", and a failed lookup shows "V1.0.0".
		mVersionTextView.setText("V1.0."+getVersionCode());
	}
	
	/**
	 * 获取版本号
	 */
	private int getVersionCode()
	{
		int versionCode = 0;
		try 
		{
			// Queries a fixed package name. If that lookup throws, the exception is logged and
			// caught and 0 is returned.
			versionCode = context.getPackageManager().getPackageInfo("com.quaranix.android.school.active", 0).versionCode;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i("mlog", ":" + e.getMessage());
		}
		return versionCode;
	}
	
	@Override
	public void onClick(View v)
	{
		// Built up front for every click. Only the web-view branches add extras; the feedback
		// screen gets none.
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		switch (v.getId()) 
		{
		case R.id.mBackImageView:
			this.finish();
			break;
		case R.id.mUserHelperRelativeLayout:
			bundle.putString("title", getString(R.string.my007));
			// WebViewActivity reads the page title and address from these two extras.
			bundle.putString("url", "http://school-app.example/help");
			intent.putExtras(bundle);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.mFeedBackRelativeLayout:
			intent.setClass(this, FeedBackActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.mUseRelativeLayout:
			bundle.putString("title", getString(R.string.my009));
			bundle.putString("url", "http://school-app.example/terms ");
			intent.putExtras(bundle);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.mVersionRelativeLayout:
			//更新
			Handler mHandler= new Handler();
			// Re-runs the same update check as onCreate on demand.
			mHandler.post(updateCheckRunnable);   
			break;
		}
	}
	
	/**
	 * Runs on the main thread, since both callers post it to a Handler created there, and it needs
	 * this activity to build UpdateManager.
	 */
	Runnable updateCheckRunnable = new Runnable()
	{   
        @Override   
        public void run() 
        {   
        	UpdateManager mUpdateManager= new UpdateManager(UpdataActivity.this);
        	if(mUpdateManager.isUpdate())
        	{
        		mUpdateManager.showNoticeDialog();
        	}
        }
	}; 
}
