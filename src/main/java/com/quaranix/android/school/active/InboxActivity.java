/*
 * Shows the user's inbox notices page by page, with a filter by notice type. A worker thread
 * fetches one page from BasicDataSource.getInbox for pageIndex, pageSize and noticeKey and appends
 * it to list. MyHandler then rebinds all rows on the main thread. The thread field blocks
 * overlapping loads, and refresh, load more and filter taps change paging state only while no load
 * runs. Tapping a notice opens MessageInfoActivity with that notice's fields in a bundle.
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
import android.widget.RelativeLayout;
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

public class InboxActivity extends Activity implements View.OnClickListener,
		PullToRefreshRelativeLayout.OnRefreshListener {

	private ImageView mBackImageView;
	private ImageView mSearchImageView;
	private LinearLayout mSearchQueryLinearLayout;

	private TextView mSearchTitleTextView;
	private RelativeLayout mSearchQueryRelativeLayout;
	private LinearLayout mNoticeTypeLinearLayout;
	private LinearLayout mMessageLinearLayout;
	private TextView mUserNameTextView;

	private Context context;
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;

	private PullToRefreshScrollView mRefreshScrollView;

	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Current type filter, one of the strlist keys. It is sent unchanged to getInbox and compared
	 * to mark the selected filter row.
	 */
	private String noticeKey = "";
	private Thread thread;
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	/**
	 * Filter keys in display order; their titles come from Basic.getHashMap(true).
	 */
	private ArrayList<String> strlist = new ArrayList<String>();
	private PromptMessage mPromptMessage;

	/**
	 * Starts at 1; refresh and filter changes reset it to 1, and load more increments it.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 所有通知
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbox);
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();

		loadDataSource();
	}

	private void initView() {

		// The first key equals the initial noticeKey, so that row starts with its check mark
		// shown.
		strlist.add("");
		strlist.add("announcement");
		strlist.add("notice");
		strlist.add("assignment");
		strlist.add("remark");

		context = this;
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		mSearchImageView = (ImageView) findViewById(R.id.mSearchImageView);

		mSearchTitleTextView = (TextView) findViewById(R.id.mSearchTitleTextView);

		mSearchTitleTextView.setText("所有通知");
		mSearchQueryLinearLayout = (LinearLayout) findViewById(R.id.mSearchQueryLinearLayout);
		mSearchQueryLinearLayout.setOnClickListener(this);

		mNoticeTypeLinearLayout = (LinearLayout) findViewById(R.id.mNoticeTypeLinearLayout);
		mSearchQueryRelativeLayout = (RelativeLayout) findViewById(R.id.mSearchQueryRelativeLayout);

		mUserNameTextView = (TextView) findViewById(R.id.mUserNameTextView);
		// Requires Basic.model to be non-null when this screen opens.
		mUserNameTextView.setText(Basic.model.getRealname());
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		mRefreshRelativeLayout = (PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);
		mRefreshRelativeLayout.setOnRefreshListener(this);
		mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mRefreshScrollView);
		mMessageLinearLayout = (LinearLayout) findViewById(R.id.mMessageLinearLayout);

		BindNoticeType();

	}

	/**
	 * Inflates one row per strlist key, with its mapped title, the key as tag, and a check mark on
	 * the current filter. A tap sets the new filter, hides all check marks, closes the filter
	 * panel, marks the tapped row, clears the loaded data and restarts paging at page 1.
	 */
	private void BindNoticeType() {
		mNoticeTypeLinearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		final HashMap<String, String> maplist = Basic.getHashMap(true);

		for (final String key : strlist) {
			// With a root given and no attach flag, inflate attaches the row to a new LinearLayout
			// and returns that wrapper, which is why the children checked below are LinearLayouts.
			View view = inflater.inflate(R.layout.notice_list_item,
					new LinearLayout(context));
			TextView mNoticeTitleTextView = (TextView) view
					.findViewById(R.id.mNoticeTitleTextView);
			mNoticeTitleTextView.setText(maplist.get(key));
			mNoticeTitleTextView.setTag(key);

			final ImageView mOutboxImageView = (ImageView) view
					.findViewById(R.id.mOutboxImageView);

			if (key.equals(noticeKey)) {
				mOutboxImageView.setVisibility(View.VISIBLE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// While a load runs the filter stays as it is, like any other request.
					if (thread != null) {
						return;
					}
					noticeKey = key;

					for (int i = 0; i < mNoticeTypeLinearLayout
							.getChildCount(); i++) {
						View view = mNoticeTypeLinearLayout
								.getChildAt(i);
						Log.i("mlog", "instanceof:"+i);
						if (view instanceof LinearLayout) {
							ImageView mOutboxImageView = (ImageView) view
									.findViewById(R.id.mOutboxImageView);
							mOutboxImageView.setVisibility(View.INVISIBLE);
						}
					}

					mSearchTitleTextView.setText(maplist.get(key));
					// A tag of 2 makes ShowOrHiddQuery take its else branch, which hides the panel
					// and resets the tag to 1.
					mSearchImageView.setTag("2");
					ShowOrHiddQuery();

					mOutboxImageView.setVisibility(View.VISIBLE);
					mMessageLinearLayout.removeAllViews();

					list.clear();
					pageIndex = 1;
					// The new filter may have several pages, so load more is turned back on; a
					// short page turns it off again.
					mRefreshScrollView.setLoadMore(true);

					loadDataSource();
				}
			});
			mNoticeTypeLinearLayout.addView(view);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Unless a load is running, shows the loading prompt and, on a worker, appends the page for
	 * the current pageIndex, pageSize and noticeKey to list. Message 0 is always sent with result
	 * still empty. A failed fetch is only logged, so list keeps its earlier pages.
	 */
	private void loadDataSource() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				String result = "";

				@Override
				public void run() {
					try {
						ArrayList<ListItemModel> _list = BasicDataSource
								.getInbox(pageIndex, pageSize, noticeKey);
						// Appends instead of replacing, so list holds every page since the last
						// reset; for example, two full pages of 10 give 20 rows.
						for (ListItemModel model : _list) {
							list.add(model);
						}
						Log.i("mlog", "list.size():" + list.size());

						// A page shorter than pageSize is the last one and turns load more off.
						if (_list.size() < pageSize) {
							mRefreshScrollView.setLoadMore(false);
						}
					} catch (Exception ex) {
						Log.i("mlog", "异常信息：" + ex.getMessage());
					}

					Message message = new Message();
					message.what = 0;
					message.obj = result;
					mHandler.sendMessage(message);
				}
			});
			if (!thread.isAlive())
				thread.start();
		}
	}

	/**
	 * Rebuilds a row for every entry in list, not just the newest page, so after load more the
	 * rows stay in list order. Each row shows the type title, recipient, remark, creation time and
	 * an unread marker.
	 */
	private void BindViewData() {
		mMessageLinearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (final ListItemModel model : list) {
			View view = inflater.inflate(
					R.layout.send_success_index_list_item_05,
					new LinearLayout(context), false);
			TextView mNofiTextView = (TextView) view
					.findViewById(R.id.mNofiTextView);
			// The model's name is used as a type key and mapped to its display title through the
			// same map as the filter rows.
			mNofiTextView.setText(Basic.getHashMap(true).get(model.getName()));

			TextView mRecipientTextView = (TextView) view
					.findViewById(R.id.mRecipientTextView);

			// A null class name and the literal text null both show the label with no recipient
			// after it.
			if (model.getClassName() == null
					|| model.getClassName().equals("null")) {
				mRecipientTextView.setText("接受对象：");
			} else {
				mRecipientTextView.setText("接受对象：" + model.getClassName());
			}

			TextView mRemarkTextView = (TextView) view
					.findViewById(R.id.mRemarkTextView);
			mRemarkTextView.setText(model.getRemark());

			TextView mCreatedtTextView = (TextView) view
					.findViewById(R.id.mCreatedtTextView);
			mCreatedtTextView.setText(model.getCreatedt());

			final ImageView mIsReadImageView = (ImageView) view
					.findViewById(R.id.mIsReadImageView);

			// The unread marker appears only when getUnread returns exactly the text true.
			if (model.getUnread().equals("true")) {
				mIsReadImageView.setVisibility(View.VISIBLE);
			}
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Hides the marker on this row immediately. The model's unread value is not
					// changed, so the next rebind shows the marker again.
					mIsReadImageView.setVisibility(View.GONE);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("id", model.getId());
					bundle.putString("name", Basic.getHashMap(true).get(
							model.getName()));
					bundle.putString("classname", model.getClassName());
					bundle.putString("remark", model.getRemark());
					bundle.putString("createdt", model.getCreatedt());
					bundle.putString("state", "1");
					bundle.putString("isread", model.getUnread());
					bundle.putString("photos", model.getPhotos());
					bundle.putString("sendname", model.getTitle());

					intent.putExtras(bundle);
					intent.setClass(InboxActivity.this,
							MessageInfoActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});

			mMessageLinearLayout.addView(view);
		}
	}

	/**
	 * Only drops the reference, which lets the next load, refresh or load more proceed; the worker
	 * itself is not interrupted.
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
	 * Holds the activity weakly so queued messages do not keep it reachable. Each message closes
	 * the loading prompt and clears the thread guard before anything is bound.
	 */
	static class MyHandler extends Handler {
		WeakReference<InboxActivity> mActivity;

		public MyHandler(InboxActivity activity) {
			mActivity = new WeakReference<InboxActivity>(activity);
		}

		public void handleMessage(Message msg) {
			final InboxActivity activity = mActivity.get();

			activity.mPromptMessage.CloseLoadingRelativeLayout();
			activity.stopThread();
			switch (msg.what) {
			case 0:
				// A non-empty Basic.msg shows the generic error, and the rows below are still
				// bound.
				if (!Basic.msg.equals("")) {
					activity.mPromptMessage.ErrorPrompt(activity
							.getString(R.string.user_21));
				}
				if (activity.list.size() > 0) {
					activity.BindViewData();
				} else {
					activity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackImageView:
			finish();
			break;
		case R.id.mSearchQueryLinearLayout:
			ShowOrHiddQuery();
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the search icon's tag as the panel state. Tag 1 opens the panel and sets tag 2; any
	 * other tag closes it and sets tag 1. The tag must be non-null here.
	 */
	private void ShowOrHiddQuery() {
		if (mSearchImageView.getTag().toString().equals("1")) {
			mSearchImageView.setTag("2");
			mSearchImageView.setImageResource(R.drawable.notice_icon_classify2);
			mSearchQueryRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			mSearchImageView.setTag("1");
			mSearchImageView.setImageResource(R.drawable.notice_icon_classify1);
			mSearchQueryRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout) {

		// Refresh goes back to the first page and drops the rows gathered so far, unless a load
		// is running, which drops the refresh.
		if (thread == null) {
			pageIndex = 1;
			list.clear();
			mRefreshScrollView.setLoadMore(true);
		}

		loadDataSource();

		// The pull animation ends right away, and rows arrive later through the handler.
		pullToRefreshLayout.refreshFinish(0);
	}

	@Override
	public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {

		// pageIndex advances before the load. If a load is already running, the call is dropped
		// and the index stays.
		if (thread == null) {
			pageIndex++;
		}

		loadDataSource();

		// Ends the load-more animation immediately; the appended page is bound later by the
		// handler.
		pullToRefreshLayout
				.loadmoreFinish(0);
	}

}
