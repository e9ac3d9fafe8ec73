/*
 * Lists the students of one school class and lets the user tick several of them, then returns
 * their ids and names on save. initView reads schoolId, classId and a comma-separated list of
 * initial student ids from the intent. loadDataSource fetches the class's students on a worker
 * thread, and MyHandler binds them when message 0 arrives. The selection lives in two places kept
 * in step: map, keyed by student id, and the tag on each row's tick image. Save joins map into two
 * comma-separated strings and returns them with result code 3.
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
import java.util.HashMap;

/**
 * @描述：搜索学生
 */
public class SearchStudentActivity extends Activity implements View.OnClickListener, PullToRefreshRelativeLayout.OnRefreshListener {

	private Context context;
	private ImageView mBackImageView;
	private LinearLayout mNewsLinearLayout;// 存放数据显示列表信息层
	private PromptMessage mPromptMessage;// 提示信息
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private PullToRefreshScrollView mRefreshScrollView;
	/**
	 * Non-null while a fetch runs; it blocks overlapping loads until MyHandler clears it.
	 */
	private Thread thread;
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Static with a weak activity reference, so queued messages do not keep the screen alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<SearchStudentActivity> mActivity;

		public MyHandler(SearchStudentActivity activity) {
			mActivity = new WeakReference<SearchStudentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchStudentActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			activity.stopThread();
			activity.mPromptMessage.mPromptMessageLoadingRelativeLayout.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:// 数据加载完成
				// A non-empty shared Basic.msg shows the generic error text; binding still follows
				// if students came back.
				if (!Basic.msg.equals("")) {
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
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
	 * Replaced by the worker thread on each load and read by BindViewData after message 0.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();// 学生列表
	/**
	 * Empty by default, but an intent whose extras lack these keys sets them to null, and they are
	 * passed on to the fetch as null.
	 */
	private String schoolId="";// 学校id
	private String classId="";														// 班级id
	/**
	 * Initial selection from the caller; it is read only on the first bind and emptied afterwards.
	 */
	private String student="";														//存放初始学生的id
	/**
	 * Current selection, id to name; HashMap iteration order decides the order of the saved
	 * strings.
	 */
	private HashMap<String, String> map =new HashMap<String, String>();//存放选择的学生

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_student);
		context = this;
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();
	}

	// 初始化界面
	private void initView() {

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			classId = bundle.getString("classId");
			schoolId= bundle.getString("schoolId");
			// Wrapping with commas makes ids match whole: "3,12" becomes ",3,12,", which contains
			// ",12," but not ",1,". A missing extra gives ",null,".
			student = ","+bundle.getString("student")+",";
		}
		Log.i("mlog", "classId:" + classId+"---schoolId:"+schoolId);
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		
		TextView mSaveTextView=(TextView) findViewById(R.id.mSaveTextView);
		mSaveTextView.setOnClickListener(this);

		mNewsLinearLayout = (LinearLayout) findViewById(R.id.mNewsLinearLayout);

		mRefreshRelativeLayout = (PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);// 可自定义头尾的下拉刷新控件
		mRefreshRelativeLayout.setOnRefreshListener(this);
		mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mRefreshScrollView);// 包含下拉刷新的scrollview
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
						list = BasicDataSource.getClassesStudents(schoolId, classId);
					} catch (Exception e) {
						Log.i("mlog", "loadDataSource异常信息：" + e.getMessage());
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
	 * 绑定获取的数据
	 */
	private void BindViewData() {
		// Clears old rows so a refresh rebuilds the list instead of appending.
		mNewsLinearLayout.removeAllViews();
		final LayoutInflater inflater = LayoutInflater.from(context);
		for (final ListItemModel model : list) {
			View view = inflater.inflate(R.layout.class_name_list_item, new LinearLayout(context), false);
			TextView mClassNameTextView = (TextView) view.findViewById(R.id.mClassNameTextView);
			mClassNameTextView.setText(model.getName());
			final ImageView mChooseImageView = (ImageView) view.findViewById(R.id.mChooseImageView);
			// A row is ticked if the caller listed it or map already holds it, so ticks survive a
			// refresh.
			if (student.contains(","+model.getId()+",") || map.containsKey(model.getId())) {// 已选学生显示对勾
				mChooseImageView.setVisibility(View.VISIBLE);
				// Seeding the map means saving without any taps returns the initial students;
				// later bindings show the map's choice.
				map.put(model.getId(), model.getName());
				// A non-empty tag marks the row as selected for its click handler; a null or empty
				// tag means unselected.
				mChooseImageView.setTag(model.getId());
			}
			// 学生选择事件
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap flips tag, tick and map entry together; tapping a ticked row
					// empties its tag, hides the tick and removes the id from map.
					if (mChooseImageView.getTag() != null && !mChooseImageView.getTag().toString().equals("")) {
						mChooseImageView.setTag("");
						mChooseImageView.setVisibility(View.GONE);
						map.remove(model.getId());
					}else{
						mChooseImageView.setTag(model.getId());
						mChooseImageView.setVisibility(View.VISIBLE);
						map.put(model.getId(), model.getName());
					}
				}
			});

			mNewsLinearLayout.addView(view);
		}
		// Clearing the initial list means a student deselected before a refresh stays unticked
		// afterwards.
		student = "";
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
		case R.id.mSaveTextView://点击保存事件
			// These locals shadow the student field, which by now is empty.
			String student="";
			String strName="";
			for (String key: map.keySet()) {
				student+=key+",";
				strName+=map.get(key)+",";
			}
			// With nothing selected, the screen shows a prompt and stays open.
			if (student.equals("")) {
				mPromptMessage.ErrorPrompt("请选择接收学生");
			}else{
				// Trims the trailing comma. Example: map {7=N7, 9=N9} builds "7,9," and "N7,N9,",
				// which become "7,9" and "N7,N9"; both strings follow the same key order, so
				// positions line up.
				student=student.substring(0, student.length()-1);
				strName=strName.substring(0, strName.length()-1);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("student", student);
				bundle.putString("strName", strName);
				intent.putExtras(bundle);
				// Result code 3 separates this reply from the code 2 used by the class and school
				// pickers.
				setResult(3, intent);
				finish();
			}			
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
		// Finishes the pull at once; rows refresh when message 0 arrives, and the current
		// selection is kept through map.
		loadDataSource();
		pullToRefreshLayout.refreshFinish(0);
	}

}
