/*
 * Lists the current user's children as tappable rows, each of which opens ChildInfoActivity for
 * that child's id. onCreate sets up the views and calls loadDataSource, whose background thread
 * replaces list from BasicDataSource.getChild and always sends message 0. MyHandler then closes
 * the loading prompt, clears the thread guard and either binds the rows or reports that nothing
 * was found. A pull-to-refresh gesture repeats the same load.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;
import com.quaranix.android.widget.PullToRefreshRelativeLayout;
import com.quaranix.android.widget.PullToRefreshScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyChildActivity extends Activity implements View.OnClickListener,PullToRefreshRelativeLayout.OnRefreshListener {
	private Context context;
	/**
	 * Non-null while a load is running; loadDataSource does nothing while it is set.
	 */
	private Thread thread;
	private PromptMessage mPromptMessage;
	private LinearLayout mMessageLinearLayout;
	private MyHandler mHandler = new MyHandler(this);
	private PullToRefreshScrollView mRefreshScrollView;
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private ImageView mBackImageView;
	/**
	 * Replaced by the loader thread and then read by the handler and BindViewData on the UI
	 * thread.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	static class MyHandler extends Handler {
		WeakReference<MyChildActivity> mActivity;

		public MyHandler(MyChildActivity activity) {
			mActivity = new WeakReference<MyChildActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyChildActivity activity = mActivity.get();
			activity.stopThread();
			activity.mPromptMessage.CloseLoadingRelativeLayout();
			switch (msg.what) {
			case 0:
				// A non-empty Basic.msg shows the user_21 error, and the list check below still
				// runs, so both prompts can appear.
				if (!Basic.msg.equals("")) {
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				if(activity.list.size()>0){
					activity.BindViewData();
				}else{
					activity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		  // The window feature must be requested before setContentView, or Android throws.
		  this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_child);
		initView();
		loadDataSource();
	}

	private void initView() {
		context=this;
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		mRefreshRelativeLayout = (PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);
		mRefreshRelativeLayout.setOnRefreshListener(this);
		mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mRefreshScrollView);
		// Only pull-down refresh is used, and onLoadMore is left empty.
		mRefreshScrollView.setLoadMore(false);
		mMessageLinearLayout = (LinearLayout) findViewById(R.id.mMessageLinearLayout);
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackImageView:
			MyChildActivity.this.finish();
			break;
		}
	}

	private void loadDataSource() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false,getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				public void run() {
					try {
						// clear runs before the fetch, so if getChild throws, the list stays empty
						// and the handler reports no data.
						list.clear();
						list=BasicDataSource.getChild();
					} catch (Exception e) {
						Log.i("mlog", "loadDataSource异常信息："+e.getMessage());
					}
					// Sent on success and failure alike, so the loading prompt is closed either
					// way.
					mHandler.sendEmptyMessage(0);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	private void BindViewData() {
		// Clears earlier rows so a refresh replaces the list rather than appending to it.
		mMessageLinearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (final ListItemModel model : list) {
			View view = inflater.inflate(
					R.layout.send_success_index_list_item_02,new LinearLayout(context), false);
			TextView mNofiTextView = (TextView) view
					.findViewById(R.id.mNofiTextView);
			mNofiTextView.setText(model.getName());
			TextView mRecipientTextView = (TextView) view.findViewById(R.id.mRecipientTextView);
			mRecipientTextView.setText(model.getClassName());
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					// model is final, so each row's listener keeps its own child id.
					bundle.putString("id", model.getId());
					intent.putExtras(bundle);
					intent.setClass(MyChildActivity.this, ChildInfoActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});
			mMessageLinearLayout.addView(view);
		}
	}

	/**
	 * Drops the reference only, so the next loadDataSource can start; a running thread still
	 * finishes and posts.
	 */
	private void stopThread() {
		if (thread != null) {
			thread = null;
		}
	}

	public void onDestroy() {
		stopThread();
		super.onDestroy();
	}
		public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout) {
			loadDataSource();
			// Called right after the load starts rather than from the handler, so refreshFinish(0)
			// runs before the loaded data arrives.
			pullToRefreshLayout.refreshFinish(0);
	 }

	 @Override
	 public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {
	 }
}
