/*
 * Home tab fragment. The view is inflated once and reused each time the fragment's view is
 * recreated. onResume redirects to login when there is no authentication. It also shows the
 * teacher and admin notice buttons by role, and updates the unread badge from Basic.model. onClick
 * maps the five clickable views to activities and opens them with a slide-in animation.
 */
package com.quaranix.android.school.active;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaranix.android.school.data.Basic;

/**
 * 首页：收件箱、发件箱、发通知、消息列表
 */
public class IndexActivity extends Fragment implements View.OnClickListener {
	private LinearLayout mSeflLinearLayout, mOutboxLinearLayout,
			mMessageListLinearLayout;
	private ImageView mAddNoticeImageView, mAdminAddNoticeImageView;
	private TextView mCountTextView;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeping the view in a field preserves its state when the fragment's view is rebuilt, for
		// example on tab switches.
		if (view == null) {
			view = inflater.inflate(R.layout.activity_index, container, false);
			initView(view);
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			// A view can have only one parent, and returning one still attached elsewhere would
			// make the container's addView throw.
			parent.removeView(view);
		}
		return view;
	}

	private void initView(View view) {
		mSeflLinearLayout = (LinearLayout) view.findViewById(R.id.mSeflLinearLayout);
		mSeflLinearLayout.setOnClickListener(this);
		mOutboxLinearLayout = (LinearLayout) view.findViewById(R.id.mOutboxLinearLayout);
		mOutboxLinearLayout.setOnClickListener(this);
		mMessageListLinearLayout = (LinearLayout) view.findViewById(R.id.mMessageListLinearLayout);
		mMessageListLinearLayout.setOnClickListener(this);
		mAddNoticeImageView = (ImageView) view.findViewById(R.id.mAddNoticeImageView);
		mAddNoticeImageView.setOnClickListener(this);
		mAdminAddNoticeImageView = (ImageView) view.findViewById(R.id.mAdminAddNoticeImageView);
		mAdminAddNoticeImageView.setOnClickListener(this);
		mCountTextView = (TextView) view.findViewById(R.id.mCountTextView);
	}

	@Override
	public void onResume() {
		// 没有登录凭证则跳转到登录页
		if (Basic.model.getAuthentication().equals("")) {
			// The method does not return after this redirect, so the role and badge updates below
			// still run.
			Intent intent = new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			getActivity().finish();
			getActivity().startActivity(intent);
		}
		mAddNoticeImageView.setVisibility(Basic.model.isTeacher() ? View.VISIBLE : View.GONE);
		mAdminAddNoticeImageView.setVisibility(Basic.model.isAdmin() ? View.VISIBLE : View.GONE);
		// A count of "3" shows the badge with 3. The text "0" hides it, compared as a string.
		mCountTextView.setText(Basic.model.getCount());
		mCountTextView.setVisibility(Basic.model.getCount().equals("0") ? View.GONE : View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Every view registered in initView has a case below, so cls is set for each click that
		// reaches here.
		Class<?> cls = null;
		switch (v.getId()) {
		case R.id.mSeflLinearLayout:
			cls = InboxActivity.class;
			break;
		case R.id.mOutboxLinearLayout:
			cls = SendSuccessMessageActivity.class;
			break;
		case R.id.mAddNoticeImageView:
			cls = SendNoticeActivity.class;
			break;
		case R.id.mAdminAddNoticeImageView:
			cls = AdminSendNoticeActivity.class;
			break;
		case R.id.mMessageListLinearLayout:
			cls = ConversationListActivity.class;
			break;
		}
		startActivity(new Intent().setClass(getActivity(), cls));
		// Called right after startActivity so the slide-in animation applies to this transition.
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}
}
