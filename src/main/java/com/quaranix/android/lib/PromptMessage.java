/*
 * Controls the views of the included prompt layout: a loading panel and an error bar. The loading
 * panel shows either a progress bar or a done icon with a message. Delayed hide tasks run on a
 * main-looper handler. The finished flag links LoadingPrompt, CloseLoadingRelativeLayout and
 * hideLoading so that a done message stays up for its full delay. The usual order is
 * LoadingPrompt(false, …) before work, then CloseLoadingRelativeLayout or LoadingPrompt(true, …)
 * when it ends. View calls are made directly, and Android requires those calls to come from the
 * main thread.
 */
package com.quaranix.android.lib;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.mmm_android_lib_v1.R;

/**
 * 提示信息：每个界面引入的 prompt_mesage 布局（加载面板、完成提示、错误提示条）
 */
public class PromptMessage {
	/** 提示自动隐藏的延时（毫秒） */
	private static final int HIDE_DELAY = 2000;

	/** 加载面板 */
	public RelativeLayout mPromptMessageLoadingRelativeLayout;
	private RelativeLayout mPromptMessageRelativeLayout;
	private ProgressBar mPromptMessageProgressBar;
	private ImageView mPromptMessageImageView;
	private TextView mPromptMessageTextView;
	private TextView mErrorMsgTextView;
	/**
	 * Only the hide tasks are posted here; they run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	// 完成提示显示中：加载面板由延时任务关闭
	private boolean finished = false;

	public PromptMessage(View view) {
		// Each cast assumes the given view contains these ids with these widget types.
		mPromptMessageLoadingRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.mPromptMessageLoadingRelativeLayout);
		mPromptMessageRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.mPromptMessageRelativeLayout);
		mPromptMessageProgressBar = (ProgressBar) view
				.findViewById(R.id.mPromptMessageProgressBar);
		mPromptMessageImageView = (ImageView) view
				.findViewById(R.id.mPromptMessageImageView);
		mPromptMessageTextView = (TextView) view
				.findViewById(R.id.mPromptMessageTextView);
		mErrorMsgTextView = (TextView) view.findViewById(R.id.mErrorMsgTextView);
	}

	/**
	 * 错误提示条，稍后自动隐藏
	 */
	public void ErrorPrompt(String msg) {
		mErrorMsgTextView.setText(msg);
		mPromptMessageRelativeLayout.setVisibility(View.VISIBLE);
		// Removing first restarts the timer. An error at 0 ms and another at 1500 ms hide together
		// at 3500 ms, not at 2000 ms.
		mHandler.removeCallbacks(hideError);
		mHandler.postDelayed(hideError, HIDE_DELAY);
	}

	/**
	 * 加载提示：flag 为 false 时显示加载中，直到 CloseLoadingRelativeLayout；为 true 时显示完成信息，稍后自动隐藏
	 */
	public void LoadingPrompt(boolean flag, String msg) {
		finished = flag;
		// This cancels a pending hide left by an earlier done message, so the fresh panel is not
		// closed 2 seconds later.
		mHandler.removeCallbacks(hideLoading);
		mPromptMessageTextView.setText(msg);
		// With flag false the spinner shows and the icon is gone; with flag true it is the
		// reverse.
		mPromptMessageProgressBar.setVisibility(flag ? View.GONE : View.VISIBLE);
		mPromptMessageImageView.setVisibility(flag ? View.VISIBLE : View.GONE);
		mPromptMessageLoadingRelativeLayout.setVisibility(View.VISIBLE);
		if (flag) {
			mHandler.postDelayed(hideLoading, HIDE_DELAY);
		}
	}

	/**
	 * 关闭加载面板
	 */
	public void CloseLoadingRelativeLayout() {
		// While a done message is showing, the delayed hideLoading closes the panel instead, so
		// this call leaves it alone.
		if (!finished) {
			mPromptMessageLoadingRelativeLayout.setVisibility(View.GONE);
		}
	}

	private Runnable hideError = new Runnable() {
		@Override
		public void run() {
			mPromptMessageRelativeLayout.setVisibility(View.GONE);
		}
	};

	private Runnable hideLoading = new Runnable() {
		@Override
		public void run() {
			// The flag is reset so that later CloseLoadingRelativeLayout calls work again.
			finished = false;
			mPromptMessageLoadingRelativeLayout.setVisibility(View.GONE);
		}
	};
}
