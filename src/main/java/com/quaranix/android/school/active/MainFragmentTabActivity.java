/*
 * Hosts the four-tab main screen and manages the RongIM connection around it. onCreate connects
 * using the token held in Basic.model, saves the returned id as "tagid" in "USERINFO", and builds
 * the tabs. Pressing back, or the close-system-dialogs broadcast, disconnects and sets
 * Basic.isConnection; the next onResume then reconnects once and clears the flag. onResume also
 * returns the user to LoginActivity when the authentication value is empty. Tab icons, labels and
 * fragments come from parallel arrays that share their indexes.
 */
package com.quaranix.android.school.active;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.rong.app.RongCloudEvent;
import com.quaranix.android.school.data.Basic;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectCallback;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.model.UserInfo;

public class MainFragmentTabActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener {
	private FragmentTabHost mFragmentTabHost;// Tab选项卡
	// 定义数组来存放Fragment界面
	private Class<?> fragmentArray[] = { IndexActivity.class,
			SearchActivity.class, ClassActivity.class, MyActivity.class };
	private LayoutInflater mLayoutInflater;
	private int mImageViewArray[] = { R.drawable.main_under_icon1,
			R.drawable.main_under_icon2, R.drawable.main_under_icon3,
			R.drawable.main_under_icon4 };
	private int mImageViewPressedArray[] = { R.drawable.main_under_icon1_s,
			R.drawable.main_under_icon2_s, R.drawable.main_under_icon3_s,
			R.drawable.main_under_icon4_s };
	/**
	 * Each label also serves as the tab id that onTabChanged receives.
	 */
	private String mTextviewArray[] = { "首页", "发现", "班级", "我" };
	public Context context = null;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which is the point where
		// window features must be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.activity_main_fragment_tab);
		context = this;
		sharedPreferences = getSharedPreferences("USERINFO", 0);
		RongIM.setOnReceivePushMessageListener(new MyReceivePushMessageListener());
		// The token is the rcToken that LoginActivity stored from the user-info reply.
		RongIM.connect(Basic.model.getToken(), new RongIMClient.ConnectCallback() {

		@Override
		public void onSuccess(String tagid) {
			Log.i("mlog", "id:" + tagid);
			Log.i("mlog", "name" + Basic.model.getRealname());
			Log.i("mlog", "url:" + Basic.model.getImageUrl());
			Editor editor = sharedPreferences.edit();
			editor.putString("tagid", tagid);
			editor.commit();
			RongCloudEvent.getInstance().setOtherListener();
			try {
				// A bad name or URL only skips the user-info cache refresh, because the exception
				// is swallowed after the id has already been saved.
				RongIM.getInstance().refreshUserInfoCache(new UserInfo(tagid,Basic.model.getRealname(),Uri.parse(Basic.model.getImageUrl())));
			} catch (Exception e) {
			}
		}



		@Override
		public void onError(ErrorCode errorCode) {
		    Log.i("mlog", "连接：onError");
		}

		@Override
		public void onTokenIncorrect() {
		    Log.i("mlog", "连接：onTokenIncorrect");
		}
		});
		// The status listener is registered only if the RongIM instance and its client already
		// exist at this point.
		if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
			RongIMClientWrapper.setConnectionStatusListener(new MyConnectionStatusListener());
		}
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the Home key is pressed, among other
		// cases; it is unregistered in onDestroy.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		initView();
	}

	@Override
	protected void onResume() {
		// The flag is cleared after this one reconnect, so later resumes do not connect again
		// until back or the broadcast sets it.
		if (Basic.isConnection) {
			RongIM.connect(Basic.model.getToken(), new ConnectCallback() {

				@Override
				public void onSuccess(String userId) {
					Log.i("mlog", "连接：onSuccess");
					RongCloudEvent.getInstance().setOtherListener();
				}

				@Override
				public void onError(ErrorCode errorCode) {
					Log.i("mlog", "连接：onError");

				}

				@Override
				public void onTokenIncorrect() {
					Log.i("mlog", "连接：onTokenIncorrect");
				}
			});
			Basic.isConnection = false;
		}
		// 如果token不存在，跳转到登录界面
		if (Basic.model.getAuthentication().equals("")) {
			// This screen finishes before login opens, so it is not left behind the login form.
			finish();
			Intent intent = new Intent();
			intent.setClass(MainFragmentTabActivity.this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);

		} else {
			Log.i("mlog", "为空");
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i("mlog", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("mlog", "onDestroy");
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mHomeKeyEventReceiver);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		mLayoutInflater = LayoutInflater.from(this);
		mFragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mFragmentTabHost.setup(this, getSupportFragmentManager(),
				R.id.realtabcontent);
		int count = fragmentArray.length;
		for (int i = 0; i < count; i++) {
			// 为每一个Tab按钮设置图标、文字和内容
			TabSpec tabSpec = mFragmentTabHost.newTabSpec(
					mTextviewArray[i]).setIndicator(getTabItemView(i));
			// 将Tab按钮添加进Tab选项卡中
			mFragmentTabHost.addTab(tabSpec, fragmentArray[i], null);
			// 去掉Tab间的分隔线
			int api = AndroidCommonHelper.getSDKVersion();
			if (api > 10) {
				mFragmentTabHost.getTabWidget().setDividerDrawable(
						android.R.color.transparent);
			}
		}
		mFragmentTabHost.setOnTabChangedListener(this);
		// Styling is applied directly here, because selecting the tab that is already current does
		// not notify the listener.
		mFragmentTabHost.setCurrentTab(0);
		setTabBackgroundResource(0);
	}

	/**
	 * Tab选中时资源改变
	 * 
	 * @param tabId
	 */
	private void setTabBackgroundResource(int tabId) {
		int count = mFragmentTabHost.getTabWidget().getChildCount();
		for (int i = 0; i < count; i++) {
			TextView textView = (TextView) mFragmentTabHost.getTabWidget()
					.getChildAt(i).findViewById(R.id.mTextView);
			ImageView imageView = (ImageView) mFragmentTabHost.getTabWidget()
					.getChildAt(i).findViewById(R.id.mImageView);
			// For example, with tabId 2 the third indicator gets its pressed icon and highlight
			// colour, and the other three get their normal icon and grey text.
			if (i == tabId) {
				// Indicators with no mTextView are left unchanged.
				if (textView != null) {
					imageView.setImageResource(mImageViewPressedArray[i]);
					textView.setTextColor(0xffffA000);
				}
			} else {
				if (textView != null) {
					imageView.setImageResource(mImageViewArray[i]);
					textView.setTextColor(0xffA6AAAD);
				}
			}
		}

	}

	/**
	 * 给Tab按钮设置图标和文字
	 * 
	 * @param index
	 * @return
	 */
	private View getTabItemView(int index) {
		LinearLayout linearLayout = new LinearLayout(context);
		// Because attachToRoot is true, inflate returns the new LinearLayout wrapping the item,
		// and that wrapper becomes the indicator.
		View view = mLayoutInflater.inflate(R.layout.tab_item_view,
				linearLayout, true);
		TextView textView = (TextView) view.findViewById(R.id.mTextView);
		ImageView imageView = (ImageView) view.findViewById(R.id.mImageView);
		textView.setText(mTextviewArray[index]);
		imageView.setImageResource(mImageViewArray[index]);
		return view;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The tab id is the label from mTextviewArray, compared with the home/search/about/more
		// string resources; an id that matches none of them leaves the styling unchanged.
		if (tabId.equalsIgnoreCase(getResources().getString(R.string.home))) {
			setTabBackgroundResource(0);
		} else if (tabId.equalsIgnoreCase(getResources().getString(
				R.string.search))) {
			setTabBackgroundResource(1);
		} else if (tabId
				.equalsIgnoreCase(getResources().getString(R.string.about))) {
			setTabBackgroundResource(2);
		} else if (tabId
				.equalsIgnoreCase(getResources().getString(R.string.more))) {
			setTabBackgroundResource(3);
		}
	}

	/**
	 * 监听手机中的返回键
	 */
	@Override
	public void onBackPressed() {
		// Setting the flag before disconnecting means the next onResume reconnects.
		Basic.isConnection = true;
		RongIMClient.getInstance().disconnect();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Basic.isConnection = true;
			RongIMClient.getInstance().disconnect();
		}
	};

}
