/*
 * Lists pending identity confirmations and lets the user answer them. loadDataSource and
 * setIdentifications each run one network call on a worker thread stored in thread, and while that
 * field is non-null, further requests are ignored. Results come back through MyHandler on the main
 * thread. Message 0 rebinds the list, and message 1 parses the JSON reply, reloading the list one
 * second after a YES. Tapping a row stores its id in value, which the dialog buttons then send
 * with the chosen state.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;
import com.quaranix.android.widget.PullToRefreshRelativeLayout;
import com.quaranix.android.widget.PullToRefreshScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class IdentificationsActivity extends Activity implements
		View.OnClickListener,
		PullToRefreshRelativeLayout.OnRefreshListener {
	private PromptMessage mPromptMessage;
	private ImageView mBackImageView;
	private TextView mCancelTextView;
	private TextView mSureTextView;

	private RelativeLayout mLoginRelativeLayout;
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private PullToRefreshScrollView mRefreshScrollView;
	private LinearLayout mMessageLinearLayout;

	private Context context;
	/**
	 * Non-null while a worker request runs. It is the only guard against overlapping requests, and
	 * the handler clears it through stopThread.
	 */
	private Thread thread;

	/**
	 * Created on the main thread during construction, so messages sent by workers are handled on
	 * the main thread.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * The worker replaces this object with the data source's result; the handler and BindViewData
	 * then read it.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	/**
	 * Id of the last tapped row; setIdentifications sends it along with the chosen state.
	 */
	private String value = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 身份确认
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identifications);
		// initView must run first because loadDataSource uses the mPromptMessage built there.
		initView();
		loadDataSource();
	}

	private void initView() {
		context = this;

		mLoginRelativeLayout = (RelativeLayout) findViewById(R.id.mLoginRelativeLayout);

		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		mRefreshRelativeLayout = (PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);
		mRefreshRelativeLayout.setOnRefreshListener(this);
		mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mRefreshScrollView);
		// The whole list arrives in one request, so paging is switched off.
		mRefreshScrollView.setLoadMore(false);

		mMessageLinearLayout = (LinearLayout) findViewById(R.id.mMessageLinearLayout);
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		mCancelTextView = (TextView) findViewById(R.id.mCancelTextView);
		mCancelTextView.setOnClickListener(this);
		mSureTextView = (TextView) findViewById(R.id.mSureTextView);
		mSureTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Besides the back icon, each text view posts a fixed state for the current value
		// directly, without opening the dialog.
		switch (v.getId()) {
		case R.id.mBackImageView:
			finish();
			break;
		case R.id.mCancelTextView:
			setIdentifications("confirmed");
			break;
		case R.id.mSureTextView:
			setIdentifications("denied");
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the login panel. Unless a request is already running, it shows the loading prompt and
	 * posts state with value on a worker, sending the raw reply back as message 1. A failure is
	 * only logged, which leaves result empty, so the handler's JSON parse throws and falls back to
	 * the generic error prompt.
	 */
	private void setIdentifications(final String state) {
		mLoginRelativeLayout.setVisibility(View.GONE);
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				String result = "";

				@Override
				public void run() {
					try {
						result = BasicDataSource
								.setIdentifications(value, state);
					} catch (Exception ex) {
						Log.i("mlog", "loadDataSource异常信息：" + ex.getMessage());
					}
					Message message = new Message();
					message.obj = result;
					message.what = 1;
					mHandler.sendMessage(message);
				}
			});
			// The thread was created just above and never started, so isAlive is false and start
			// always runs.
			if (!thread.isAlive())
				thread.start();
		}
	}

	/**
	 * Fetches the whole identification list on a worker and always sends message 0. If the fetch
	 * throws, list has already been cleared and is not replaced, so the handler shows the no-data
	 * prompt.
	 */
	final void loadDataSource() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						list.clear();
						list = BasicDataSource.identifications();
					} catch (Exception ex) {
						Log.i("mlog", "loadDataSource异常信息：" + ex.getMessage());
					}
					mHandler.sendEmptyMessage(0);
				}
			});
			if (!thread.isAlive())
				thread.start();
		}
	}

	/**
	 * Builds a dialog that is full width with wrap-content height and a y offset equal to the
	 * screen width in pixels. Each action button posts its state for the id already in value and
	 * closes the dialog; the cancel button only closes it.
	 */
	private void showDialogNoticeType() {

		// The temporary LinearLayout parent lets inflate resolve layout params without attaching
		// the view.
		View parent = getLayoutInflater().inflate(
				R.layout.send_notice_dialog_01, new LinearLayout(context),
				false);

		final Dialog dialog = new Dialog(context,
				R.style.transparentFrameWindowStyle);
		dialog.setContentView(parent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();

		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();

		wl.x = 0;
		wl.y = AndroidCommonHelper.getScreenWidthPixels(this);

		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Applies the edited attributes to the window so the position and size take effect.
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();

		Button mNoticeButton = (Button) parent.findViewById(R.id.mNoticeButton);
		mNoticeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setIdentifications("confirmed");
				dialog.cancel();
			}
		});
		Button mCriticismButton = (Button) parent
				.findViewById(R.id.mCriticismButton);
		mCriticismButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setIdentifications("denied");
				dialog.cancel();
			}
		});
		Button mCancelButton = (Button) parent
				.findViewById(R.id.mCalcelButton);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Rebuilds the rows from scratch, one per model, showing school name, name and relationship. A
	 * tap records that row's id in value and opens the action dialog.
	 */
	private void BindViewData() {

		mMessageLinearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		for (final ListItemModel model : list) {
			View view = inflater.inflate(
					R.layout.send_success_index_list_item_04,
					new LinearLayout(context), false);
			TextView mNofiTextView = (TextView) view
					.findViewById(R.id.mNofiTextView);
			mNofiTextView.setText(model.getSchoolname());

			TextView mRecipientTextView = (TextView) view
					.findViewById(R.id.mRecipientTextView);
			mRecipientTextView.setText(model.getName());

			TextView mGXTextView = (TextView) view
					.findViewById(R.id.mGXTextView);
			mGXTextView.setText("身份关系：" + model.getRemark());

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					value = model.getId();
					showDialogNoticeType();
				}
			});
			mMessageLinearLayout.addView(view);
		}
	}

	/**
	 * Only drops the reference, which reopens the guard in both request methods; the worker itself
	 * is not interrupted.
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
	 * Holds the activity weakly so queued messages do not keep it reachable. Every message first
	 * clears the thread guard and closes the loading prompt.
	 */
	static class MyHandler extends Handler {
		WeakReference<IdentificationsActivity> mActivity;

		public MyHandler(IdentificationsActivity activity) {
			mActivity = new WeakReference<IdentificationsActivity>(activity);
		}

		public void handleMessage(Message msg) {
			final IdentificationsActivity activity = mActivity.get();

			activity.stopThread();
			activity.mPromptMessage.CloseLoadingRelativeLayout();
			switch (msg.what) {
			case 0:
				// A non-empty Basic.msg shows the generic error, and the list result below is
				// still handled.
				if (!Basic.msg.equals("")) {
					activity.mPromptMessage.ErrorPrompt(activity
							.getString(R.string.user_21));
				}
				if (activity.list.size() > 0) {
					activity.BindViewData();
				} else {
					// Clears rows from an earlier load so that an empty result leaves none on
					// screen.
					activity.mMessageLinearLayout.removeAllViews();
					activity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
				}
				break;
			case 1:
				// The reply string from setIdentifications is read as JSON with a State field,
				// plus a Msg field when State is not YES.
				String jsonDatas = msg.obj.toString();
				try {
					JSONObject jsonObject = new JSONObject(jsonDatas);

					String rValue = jsonObject.getString("State");
					// "YES" reloads the list; any other state shows the server's message.
					if (rValue.equals("YES")) {
						activity.mPromptMessage.ErrorPrompt("身份确认成功");
						// Reloads 1000 ms later on the main thread; by then stopThread above has
						// cleared the guard, so the load can start.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								activity.loadDataSource();
							}
						}, 1000);
					} else {
						activity.mPromptMessage.ErrorPrompt(jsonObject.getString("Msg"));
					}
				} catch (Exception e) {
					// Any parse or field failure, including the empty reply left by a failed
					// request, falls back to the generic error.
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Starts a reload, which is ignored if a request is running, and calls refreshFinish
	 * immediately without waiting for data.
	 */
	@Override
	public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout) {
		loadDataSource();
		pullToRefreshLayout.refreshFinish(0);
	}

	/**
	 * Load more is switched off in initView, so nothing is paged here.
	 */
	@Override
	public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {

	}

}
