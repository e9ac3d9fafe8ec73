/*
 * An about screen that sets up the layout and a prompt, then answers clicks on five views. onClick
 * switches on the view id. Back closes the screen, and the help and terms rows open
 * WebViewActivity with a title and url in the extras. The feedback row opens FeedBackActivity. The
 * version row posts updateCheckRunnable to a Handler, which asks UpdateManager whether an update
 * exists and either shows its notice dialog or reports the outcome through mPromptMessage.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.Basic;

public class AboutActivity extends Activity implements View.OnClickListener
{
	private Context context;
	/**关于*/
	private TextView mVersionTextView;
	private RelativeLayout mVersionRelativeLayout;
	private RelativeLayout mUserHelperRelativeLayout;
	private RelativeLayout mFeedBackRelativeLayout;
	private RelativeLayout mUseRelativeLayout;
	private ImageView mBackImageView;
	public PromptMessage mPromptMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is added, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Kept so getVersionCode can reach the package manager.
		context = this;
		// Build the prompt before any click can happen, because updateCheckRunnable shows its update
		// results through it.
		mPromptMessage=new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView()
	{
		mVersionRelativeLayout=(RelativeLayout)findViewById(R.id.mVersionRelativeLayout);
		mVersionRelativeLayout.setOnClickListener(this);
		
		mUserHelperRelativeLayout=(RelativeLayout)findViewById(R.id.mUserHelperRelativeLayout);
		mUserHelperRelativeLayout.setOnClickListener(this);
		
		mFeedBackRelativeLayout=(RelativeLayout)findViewById(R.id.mFeedBackRelativeLayout);
		mFeedBackRelativeLayout.setOnClickListener(this);
		
		mUseRelativeLayout=(RelativeLayout)findViewById(R.id.mUseRelativeLayout);
		mUseRelativeLayout.setOnClickListener(this);
		
		mBackImageView=(ImageView)findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		mVersionTextView=(TextView)findViewById(R.id.mVersionTextView);
		mVersionTextView.setText("示例手机客户端软件V1.0");
	}

	/**
	 * 获取版本号
	 * @return
	 * 		当前版本号
	 */
	private int getVersionCode()
	{
		// Starts at 0, so a failed lookup returns 0 rather than throwing.
		int versionCode = 0;
		try
		{
			// Looks up a fixed package name rather than getPackageName(), so the result is that
			// package's versionCode.
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(
					"com.quaranix.android.school.active", 0);
			versionCode = packInfo.versionCode;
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
		// Built for every click, but only the branches that open another screen fill and use them.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId())
		{
			case R.id.mBackImageView:
				finish();
				break;
				
			case R.id.mVersionRelativeLayout:
				// A Handler made without a Looper binds to the calling thread, here the UI thread,
				// so the check runs there once onClick has returned.
				Handler handler = new Handler();
				handler.post(updateCheckRunnable);
				break;

			case R.id.mUserHelperRelativeLayout:
				// The extras carry a "title" from a string resource and a "url" for
				// WebViewActivity to receive.
				bundle.putString("title",getString(R.string.my007));
				bundle.putString("url", "http://app.example/help");
				intent.putExtras(bundle);
				intent.setClass(this, WebViewActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
				
			case R.id.mFeedBackRelativeLayout:
				intent.setClass(this, FeedBackActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
				
			case R.id.mUseRelativeLayout:
				bundle.putString("title",getString(R.string.my009));
				bundle.putString("url", "http://app.example/terms ");
				intent.putExtras(bundle);
				intent.setClass(this, WebViewActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
			default:
				break;
		}
	}
	
	Runnable updateCheckRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			UpdateManager manager = new UpdateManager(AboutActivity.this);
			// 检查软件更新
			if (manager.isUpdate())
			{
				manager.showNoticeDialog();
			}
			else
			{
				// When Basic.msg holds a message it is shown; an empty one falls back to the stock
				// no-update string.
				if (!Basic.msg.equals(""))
				{
					mPromptMessage.ErrorPrompt(Basic.msg);
				}
				else
				{
					mPromptMessage.ErrorPrompt(getString(R.string.soft_update_no));
				}
			}
		}
	};
}
