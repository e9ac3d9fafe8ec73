/*
 * Tells PullToRefreshRelativeLayout when a drag may start: down only at scroll 0, up only at the
 * bottom while loadMore is set. For example, with a 1500-high child in a 600-high view, pulling up
 * needs getScrollY of at least 900.
 */
package com.quaranix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * PullToRefreshRelativeLayout 中的滚动内容：在顶部可下拉刷新，在底部且允许时可上拉加载更多
 */
public class PullToRefreshScrollView extends ScrollView {
	// 由工作线程设置，只是一个标志
	private volatile boolean loadMore = true;

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadMore(boolean loadMore) {
		this.loadMore = loadMore;
	}

	public boolean canPullDown() {
		return getScrollY() == 0;
	}

	public boolean canPullUp() {
		return loadMore && (getChildCount() == 0
				|| getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight());
	}
}
