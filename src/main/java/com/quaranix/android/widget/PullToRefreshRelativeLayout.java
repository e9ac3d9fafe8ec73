/*
 * Wraps one scrollable child with a header for pull-down refresh and a footer for pull-up load.
 * onFinishInflate adds the header and footer and enters INIT. dispatchTouchEvent turns each drag
 * into pullDownY or pullUpY and a state, and onLayout shifts header, content and footer by that
 * offset. On release past the threshold the listener is called, and the owner must then call
 * refreshFinish or loadmoreFinish, which show the result and collapse the layout a second later.
 */
package com.quaranix.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.mmm_android_lib_v1.R;

/**
 * 下拉刷新、上拉加载更多的布局：唯一的子控件为 PullToRefreshScrollView，头部 refresh_head 与底部 load_more 由本类加入
 */
public class PullToRefreshRelativeLayout extends RelativeLayout {
	/** 刷新或加载成功 */
	public static final int SUCCEED = 0;
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;
	// onFinishInflate moves it to INIT once the header and footer are in place
	private int state = DONE;
	private OnRefreshListener mListener;
	private float lastY;
	// 下拉为正、上拉为负的偏移
	private float pullDownY = 0;
	/**
	 * Zero or negative. The move branches keep at most one offset non-zero, so onLayout can simply
	 * add the two.
	 */
	private float pullUpY = 0;
	private View refreshView, pullView, refreshingView;
	private ImageView refreshStateImageView;
	private TextView refreshStateTextView;
	private View loadmoreView, pullUpView, loadingView;
	private ImageView loadStateImageView;
	private TextView loadStateTextView;
	private PullToRefreshScrollView pullableView;
	/**
	 * Bound to the main looper, so the delayed collapse posted by finish runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout);
	}

	public PullToRefreshRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The first child must be the scroll content; the header and footer added below come after
		// it.
		pullableView = (PullToRefreshScrollView) getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		refreshView = inflater.inflate(R.layout.refresh_head, this, false);
		loadmoreView = inflater.inflate(R.layout.load_more, this, false);
		addView(refreshView);
		addView(loadmoreView);
		pullView = refreshView.findViewById(R.id.pull_icon);
		refreshingView = refreshView.findViewById(R.id.refreshing_icon);
		refreshStateTextView = (TextView) refreshView.findViewById(R.id.state_tv);
		refreshStateImageView = (ImageView) refreshView.findViewById(R.id.state_iv);
		pullUpView = loadmoreView.findViewById(R.id.pullup_icon);
		loadingView = loadmoreView.findViewById(R.id.loading_icon);
		loadStateTextView = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
		loadStateImageView = (ImageView) loadmoreView.findViewById(R.id.loadstate_iv);
		// state starts as DONE so that this call passes changeState's same-state check and sets
		// the initial texts and visibility.
		changeState(INIT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With a header 100 high and pullDownY 120, the header spans 20..120 and the content
		// starts at 120. At rest the header sits above the top and the footer just below the
		// content.
		int offset = (int) (pullDownY + pullUpY);
		int height = pullableView.getMeasuredHeight();
		refreshView.layout(0, offset - refreshView.getMeasuredHeight(),
				refreshView.getMeasuredWidth(), offset);
		pullableView.layout(0, offset, pullableView.getMeasuredWidth(), offset + height);
		loadmoreView.layout(0, offset + height, loadmoreView.getMeasuredWidth(),
				offset + height + loadmoreView.getMeasuredHeight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 拉动有阻力：移动距离的一半
			float dy = (ev.getY() - lastY) / 2;
			lastY = ev.getY();
			if (state == REFRESHING || state == LOADING) {
				break;
			}
			// A pull down continues while the header is shown, or starts only from rest, moving
			// down, with the content at its top. The clamp at 0 ends it rather than turning it
			// into a pull up.
			if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && pullableView.canPullDown())) {
				pullDownY = Math.max(0, pullDownY + dy);
				// Crossing the header's height toggles between INIT and RELEASE_TO_REFRESH;
				// changeState ignores repeats, so the arrow animates only at the crossing.
				changeState(pullDownY >= refreshView.getMeasuredHeight() ? RELEASE_TO_REFRESH : INIT);
			} else if (pullUpY < 0 || (dy < 0 && pullableView.canPullUp())) {
				pullUpY = Math.min(0, pullUpY + dy);
				changeState(-pullUpY >= loadmoreView.getMeasuredHeight() ? RELEASE_TO_LOAD : INIT);
			}
			if (pullDownY != 0 || pullUpY != 0) {
				requestLayout();
				// 拉动中不让内容响应点击
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel counts as a release, so a threshold passed before it still starts the
			// refresh or load.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				// Parks the header fully open; only the finish methods reset it.
				pullDownY = refreshView.getMeasuredHeight();
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				pullUpY = -loadmoreView.getMeasuredHeight();
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			} else if (state != REFRESHING && state != LOADING) {
				pullDownY = 0;
				pullUpY = 0;
			}
			requestLayout();
			break;
		}
		// The content always gets the event, possibly turned into a cancel, and returning true
		// keeps the whole gesture coming here.
		super.dispatchTouchEvent(ev);
		return true;
	}

	/**
	 * 刷新完成，result 为 0 表示成功
	 */
	public void refreshFinish(int result) {
		refreshingView.clearAnimation();
		refreshingView.setVisibility(View.GONE);
		refreshStateImageView.setVisibility(View.VISIBLE);
		// Every non-zero result, not just one failure code, gets the failure icon and text.
		refreshStateImageView.setImageResource(result == SUCCEED
				? R.drawable.refresh_succeed : R.drawable.refresh_failed);
		refreshStateTextView.setText(result == SUCCEED
				? R.string.refresh_succeed : R.string.refresh_fail);
		finish();
	}

	/**
	 * 加载更多完成，result 为 0 表示成功
	 */
	public void loadmoreFinish(int result) {
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadStateImageView.setVisibility(View.VISIBLE);
		loadStateImageView.setImageResource(result == SUCCEED
				? R.drawable.load_succeed : R.drawable.load_failed);
		loadStateTextView.setText(result == SUCCEED
				? R.string.load_succeed : R.string.load_fail);
		finish();
	}

	// 显示结果片刻后收起
	private void finish() {
		// DONE has no case in changeState, so the result texts stay until the delayed INIT, which
		// passes the same-state check and resets both header and footer.
		state = DONE;
		// DONE is neither REFRESHING nor LOADING, so touches are not blocked during this second.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pullDownY = 0;
				pullUpY = 0;
				changeState(INIT);
				requestLayout();
			}
		}, 1000);
	}

	private void changeState(int to) {
		if (state == to) {
			return;
		}
		state = to;
		switch (to) {
		case INIT:
			refreshStateImageView.setVisibility(View.GONE);
			refreshStateTextView.setText(R.string.pull_to_refresh);
			pullView.clearAnimation();
			pullView.setVisibility(View.VISIBLE);
			refreshingView.setVisibility(View.GONE);
			loadStateImageView.setVisibility(View.GONE);
			loadStateTextView.setText(R.string.pullup_to_load);
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateTextView.setText(R.string.release_to_refresh);
			pullView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.reverse_anim));
			break;
		case REFRESHING:
			pullView.clearAnimation();
			pullView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotating));
			refreshStateTextView.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateTextView.setText(R.string.release_to_load);
			pullUpView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.reverse_anim));
			break;
		case LOADING:
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotating));
			loadStateTextView.setText(R.string.loading);
			break;
		}
	}
}
