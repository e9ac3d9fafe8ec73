/*
 * Shows a list of schools, loaded on a worker thread, and returns the tapped school to the caller.
 * initView takes the current school id from the intent and starts loadDataSource. The worker
 * stores BasicDataSource.getSchoolInfo() in list and posts message 0. MyHandler, on the main
 * thread, then frees the load slot, hides the loading layer, and binds rows or reports an error.
 * The screen reuses the class picker's layouts; a tap returns schoolId and schoolName with result
 * code 2.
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

/**
 * @描述：搜索学校
 */
public class SearchSchoolActivity extends Activity implements View.OnClickListener, PullToRefreshRelativeLayout.OnRefreshListener {

	private Context context;
	private ImageView mBackImageView;
	private LinearLayout mNewsLinearLayout;// 存放数据显示列表信息层
	private PromptMessage mPromptMessage;// 提示信息
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private PullToRefreshScrollView mRefreshScrollView;
	/**
	 * Non-null marks a running load and blocks loadDataSource from starting another; stopThread
	 * only resets it.
	 */
	private Thread thread;
	/**
	 * Created with the activity, so it is tied to the constructing thread's looper, where
	 * handleMessage runs.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * A static class with a weak reference, so pending messages do not hold the activity after it
	 * is gone.
	 */
	static class MyHandler extends Handler {
		WeakReference<SearchSchoolActivity> mActivity;
		public MyHandler(SearchSchoolActivity activity) {
			mActivity = new WeakReference<SearchSchoolActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			SearchSchoolActivity activity = mActivity.get();
			// The reference is cleared once the activity has been collected; the message is then
			// ignored.
			if (activity == null) {
				return;
			}
			// Resetting the field here reopens loadDataSource for the next refresh.
			activity.stopThread();
			activity.mPromptMessage.mPromptMessageLoadingRelativeLayout.setVisibility(View.GONE);
			switch (msg.what) {
				case 0:// 数据加载完成
					// Any non-empty Basic.msg, set elsewhere, shows the generic error string; the
					// rows are still bound if the list has entries.
					if (!Basic.msg.equals("")) {
						activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
					}
					// When the fetch throws after clear(), the list stays empty and this falls to
					// the no-data prompt.
					if (activity.list.size() > 0) {// 获取数据成功
						activity.BindViewData();
					} else {// 获取数据不成功
						activity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
					}
					break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Swapped for a new list by the worker on each load, then read on the main thread in
	 * BindViewData.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();// 学校列表
	/**
	 * Id of the currently chosen school, used to tick its row; it stays null without intent
	 * extras.
	 */
	private String id;														//学校id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to run before setContentView, after which window features can no longer be
		// requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Uses the same layout as the class picker.
		setContentView(R.layout.activity_search_class);
		context=this;
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();
	}

	// 初始化界面
	private void initView() {
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}
		Log.i("mlog", "id:"+id);
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		
		mNewsLinearLayout = (LinearLayout) findViewById(R.id.mNewsLinearLayout);
		
		mRefreshRelativeLayout=(PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);//可自定义头尾的下拉刷新控件
		mRefreshRelativeLayout.setOnRefreshListener(this);
		mRefreshScrollView=(PullToRefreshScrollView)findViewById(R.id.mRefreshScrollView);//包含下拉刷新的scrollview
		// Load-more is disabled, so onLoadMore is left empty.
		mRefreshScrollView.setLoadMore(false);
		
		loadDataSource();	
	}
		
	// 获取数据源
	private void loadDataSource() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				public void run() {
					try {
						list.clear();
						list=BasicDataSource.getSchoolInfo();
					} catch (Exception e) {
						Log.i("mlog", "loadDataSource异常信息：" + e.getMessage());
					}
					// Sits outside the try, so message 0 arrives even after an exception and the
					// loading layer is hidden.
					mHandler.sendEmptyMessage(0);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	//绑定获取的数据
	private void BindViewData() {
		// Removes previous rows so repeated loads replace rather than append.
		mNewsLinearLayout.removeAllViews();
		final LayoutInflater inflater = LayoutInflater.from(context);
		for (final ListItemModel model:list) {
			// The new LinearLayout only provides layout params; the row is attached by addView
			// below.
			View view= inflater.inflate(R.layout.class_name_list_item, new LinearLayout(context), false);
			TextView mClassNameTextView=(TextView) view.findViewById(R.id.mClassNameTextView);
			mClassNameTextView.setText(model.getSchoolname());
			ImageView mChooseImageView=(ImageView) view.findViewById(R.id.mChooseImageView);
			// Compared from the model side, so a null id passed in ticks nothing.
			if (model.getSchooolId().equals(id)) {//学校id相等则显示对勾
				mChooseImageView.setVisibility(View.VISIBLE);
			}
			
			//学校选择事件
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("schoolId", model.getSchooolId());
					bundle.putString("schoolName", model.getSchoolname());
					Log.i("mlog", "model.getSchooolId():"+model.getSchooolId()+"==model.schoolName():"+model.getSchoolname());
					intent.putExtras(bundle);
					// Result code 2 carries schoolId and schoolName back to the caller before the
					// activity closes.
					setResult(2, intent);
					finish();
				}
			});
			
			mNewsLinearLayout.addView(view);
		}
	}

	private void stopThread() {
		if (thread != null) {
			thread = null;
		}
	}

	// 销毁
	@Override
	public void onDestroy() {
		stopThread();
		super.onDestroy();
	}

	// 点击事件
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

	@Override
	public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {
	}

	@Override
	public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout) {
		loadDataSource();
		// Calls refreshFinish(0) right away; the list itself updates when message 0 arrives, and a
		// refresh made during a running load starts nothing new.
		pullToRefreshLayout.refreshFinish(0);
	}

}
