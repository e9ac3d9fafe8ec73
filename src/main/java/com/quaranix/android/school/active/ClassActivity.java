/*
 * A fragment that lists the user's classes. It fetches them on a background thread and builds one
 * row per class in the handler; tapping a row opens SchoolMembersActivity. The view is inflated
 * once and reused, so the first load happens only when the view is first created, and later loads
 * come from pull-to-refresh. Each resume checks that the user is authenticated and otherwise sends
 * them to LoginActivity.
 */
package com.quaranix.android.school.active;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * 班级列表
 * 
 */
public class ClassActivity extends Fragment implements View.OnClickListener,
		PullToRefreshRelativeLayout.OnRefreshListener {
	private LinearLayout mClassLinearLayout, mNewsLinearLayout;

	private Context context;

	// 下拉刷新类
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private PullToRefreshScrollView mRefreshScrollView;

	// 网络线程
	private Thread thread;

	// 网络消息处理
	private MyHandler mHandler = new MyHandler(this);

	// 消息提示类
	private PromptMessage mPromptMessage;

	private View view;

	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cached view survives fragment re-creation of the view hierarchy, so initView and its
		// first load run once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.activity_class, container, false);
			context = getActivity();
			mPromptMessage = new PromptMessage(view
					.findViewById(R.id.mPromprMessage));
			initView(view);
		}
		// A view can have only one parent, so the cached view is detached from its old container
		// before it is returned again.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	private void initView(View view) {
		mClassLinearLayout = (LinearLayout) view
				.findViewById(R.id.mClassLinearLayout);
		mNewsLinearLayout = (LinearLayout) view
				.findViewById(R.id.mNewsLinearLayout);
		mRefreshRelativeLayout = (PullToRefreshRelativeLayout) view
				.findViewById(R.id.mRefreshRelativeLayout);
		mRefreshRelativeLayout.setOnRefreshListener(this);
		mRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.mRefreshScrollView);
		// The list is loaded in one request, so the load-more gesture is turned off.
		mRefreshScrollView.setLoadMore(false);

		loadDataSource();
	}

	/**
	 * 读取数据
	 */
	private void loadDataSource() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The list is cleared before fetching: if getClasses throws, the list
						// stays empty and the handler shows the empty state.
						list.clear();
						list = BasicDataSource.getClasses();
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

	@Override
	public void onResume() {
		// An empty authentication token closes the host activity and opens LoginActivity on every
		// resume until a token exists.
		if (Basic.model.getAuthentication().equals("")) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			getActivity().finish();
			getActivity().startActivity(intent);
		}
		Log.i("mlog", "token:" + Basic.model.getAuthentication());
		super.onResume();
	}

	/**
	 * 绑定数据
	 */
	private void BindViewData() {
		// Old rows are removed first, so a refresh replaces the list instead of appending to it.
		mNewsLinearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (final ListItemModel model : list) {
			// The throwaway LinearLayout only supplies layout parameters to inflate; the row is
			// not attached to it.
			LinearLayout l = new LinearLayout(context);
			View view = inflater.inflate(R.layout.index_list_item, l, false);
			TextView mSchoolNameTextView = (TextView) view
					.findViewById(R.id.mSchoolNameTextView);
			mSchoolNameTextView.setText(model.getSchoolname());
			TextView mClassNameTextView = (TextView) view
					.findViewById(R.id.mClassNameTextView);
			mClassNameTextView.setText(model.getClassName());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Each row passes the school id, class id and class name of its own model,
					// captured as a final loop variable.
					bundle.putString("schoolId", model.getSchooolId());
					bundle.putString("classId", model.getId());
					bundle.putString("className", model.getClassName());
					intent.putExtras(bundle);
					intent.setClass(getActivity(), SchoolMembersActivity.class);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			mNewsLinearLayout.addView(view);
		}
	}

	/**
	 * 结束线程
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

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.mSeflLinearLayout:
			intent = new Intent();
			intent.setClass(getActivity(), InboxActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout) {
		// The refresh indicator is closed right away, while the load goes on in the background and
		// the handler redraws the rows.
		loadDataSource();
		pullToRefreshLayout.refreshFinish(0);
	}

	@Override
	public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {

	}

	static class MyHandler extends Handler {
		WeakReference<ClassActivity> mActivity;

		public MyHandler(ClassActivity activity) {
			mActivity = new WeakReference<ClassActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ClassActivity activity = mActivity.get();
			// Null means the fragment has been collected. If it is no longer added, views and
			// resources cannot be used, so the method returns before touching them, after it has
			// cleared the thread field.
			if (activity == null) {
				return;
			}
			activity.stopThread();
			if (!activity.isAdded()) {
				return;
			}
			activity.mPromptMessage.CloseLoadingRelativeLayout();
			switch (msg.what) {
			case 0:
				// Any data-layer error shows the generic user_21 text, not Basic.msg itself, and
				// the list is still shown.
				if (!Basic.msg.equals("")) {
					activity.mPromptMessage.ErrorPrompt(activity
							.getString(R.string.user_21));
				}
				// With classes, rows are bound and mClassLinearLayout is hidden; with none, rows
				// are cleared, a no-data prompt appears and mClassLinearLayout is shown.
				if (activity.list.size() > 0) {
					activity.BindViewData();
					activity.mClassLinearLayout.setVisibility(View.GONE);
				} else {
					activity.mNewsLinearLayout.removeAllViews();
					activity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
					activity.mClassLinearLayout.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
