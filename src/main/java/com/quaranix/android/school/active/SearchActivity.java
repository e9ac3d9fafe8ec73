/*
 * Discover tab fragment. It uses the same inflate-once, detach-from-old-parent pattern as
 * IndexActivity. Its two clickable views open MyNumberActivity or RecommendActivity with a
 * slide-in animation.
 */
package com.quaranix.android.school.active;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 发现：我关注的学校、全部学校
 */
public class SearchActivity extends Fragment implements View.OnClickListener {
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.activity_search, container, false);
			view.findViewById(R.id.mSearchLinearLayout).setOnClickListener(this);
			view.findViewById(R.id.mSearchButton).setOnClickListener(this);
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			// The cached view must be detached before it is returned, because a view can belong to
			// only one parent.
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The target class is set per clicked id; only the two views registered above reach here.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.mSearchLinearLayout:
			intent.setClass(getActivity(), MyNumberActivity.class);
			break;
		case R.id.mSearchButton:
			intent.setClass(getActivity(), RecommendActivity.class);
			break;
		}
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}
}
