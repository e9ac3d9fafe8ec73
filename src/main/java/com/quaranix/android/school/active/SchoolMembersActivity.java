/*
 * Lists the members of one class, given by the schoolId, classId and className extras, and opens a
 * RongIM private chat when a member is tapped. initView reads the extras, wires the views and
 * starts loadDataSource. Its worker thread replaces the shared list from
 * BasicDataSource.getClassMembers and posts message 0 to MyHandler on the main thread. The handler
 * clears the thread field and the loading prompt, then binds rows or reports an empty result.
 * Binding also stores each member's name and picture under userId-based keys in the "USERINFO"
 * preferences, which the RongIM user-info provider reads back when a chat needs a user's details.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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

import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;
import com.quaranix.android.widget.PullToRefreshRelativeLayout;
import com.quaranix.android.widget.PullToRefreshScrollView;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 班级成员
 */
public class SchoolMembersActivity extends Activity implements View.OnClickListener, PullToRefreshRelativeLayout.OnRefreshListener {

    private MyHandler mHandler = new MyHandler(this);
    private ImageView mBackImageView;
    private TextView mTitleTextView;
    private PromptMessage mPromptMessage;
    private PullToRefreshRelativeLayout mRefreshRelativeLayout;
    private PullToRefreshScrollView mRefreshScrollView;
    /**
     * Created when the first row is bound and reused for all later rows and refreshes.
     */
    private ImageLoader mImageLoader = null;
    private LinearLayout mNewsLinearLayout;
    /**
     * Opened in initView on the "USERINFO" file; the keys are userId + "_Name" and userId +
     * "_Pic".
     */
    private SharedPreferences sharedPreferences;

    private Context context;
    /**
     * Non-null while a load runs; loadDataSource ignores calls until the handler clears it.
     */
    private Thread thread;
    private String schoolId;
    private String classId;
    private String className;
    private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_members);

        context = this;
        mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));

        initView();
    }

    private void initView() {
        sharedPreferences = getSharedPreferences("USERINFO", MODE_PRIVATE);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            schoolId = bundle.getString("schoolId");
            classId = bundle.getString("classId");
            // Without extras, all three stay null and are passed on unchanged.
            className = bundle.getString("className");
        }

        mTitleTextView = (TextView) findViewById(R.id.mTitleNameTextView);
        mTitleTextView.setText(className);

        mNewsLinearLayout = (LinearLayout) findViewById(R.id.mNewsLinearLayout);
        mRefreshRelativeLayout = (PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);
        mRefreshRelativeLayout.setOnRefreshListener(this);
        mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mRefreshScrollView);
        mRefreshScrollView.setLoadMore(false);

        mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
        mBackImageView.setOnClickListener(this);

        // Loading starts here rather than in onCreate, after every view it touches has been found.
        loadDataSource();
    }

    /**
     * 通过线程加载数据源
     */
    private void loadDataSource() {
        // 新开线程获取数据
        if (thread == null) {
            mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        list.clear();
                        // The returned list replaces the field; if the call throws, the list is
                        // left cleared and the handler shows the empty-result prompt.
                        list = BasicDataSource.getClassMembers(schoolId, classId);
                    } catch (Exception e) {
                        Log.i("mlog", "loadDataSource异常信息：" + e.getMessage());
                    }
                    // 发消息通知主线程更新UI
                    mHandler.sendEmptyMessage(0);
                }
            });
            if (!thread.isAlive()) {
                thread.start();
            }
        }
    }

    /**
     * 给控件绑定数据
     */
    private void BindViewData() {
        // Existing rows are removed so a refresh rebuilds the list instead of appending to it.
        mNewsLinearLayout.removeAllViews();

        final LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        for (final ListItemModel model : list) {
            View view = mLayoutInflater.inflate(R.layout.index_list_item, new LinearLayout(context), false);
            TextView mSchoolNameTextView = (TextView) view.findViewById(R.id.mSchoolNameTextView);
            mSchoolNameTextView.setText(model.getName());

            TextView mClassNameTextView = (TextView) view.findViewById(R.id.mClassNameTextView);
            mClassNameTextView.setText(model.getClassName());

            ImageView mHeadImageView = (ImageView) view.findViewById(R.id.mHeadImageView);
            if (mImageLoader == null) {
                mImageLoader = new ImageLoader(context);
            }
            // The default portrait shows until the loader sets the downloaded image.
            mHeadImageView.setImageResource(R.drawable.default_portrait);
            mImageLoader.DisplayImage(model.getImgUrl(), mHeadImageView, false);

            RelativeLayout.LayoutParams paramsNews = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The margins are in pixels, 20 on each side, inside a MATCH_PARENT box, so the
            // portrait is inset rather than edge to edge.
            paramsNews.setMargins(20, 20, 20, 20);
            mHeadImageView.setLayoutParams(paramsNews);

            ImageView mRoleImageView = (ImageView) view.findViewById(R.id.mRoleImageView);
            // Role flags are read as the string "true" from getRemark, getTeachers and
            // getStudents, in that order. A member flagged more than once shows only the first
            // icon: member_label2, then teacher, then member_label1. With no flag set, the icon
            // keeps its layout visibility.
            if (model.getRemark().equals("true")) {
                mRoleImageView.setImageResource(R.drawable.member_label2);
                mRoleImageView.setVisibility(View.VISIBLE);
            } else if (model.getTeachers().equals("true")) {
                mRoleImageView.setImageResource(R.drawable.teacher);
                mRoleImageView.setVisibility(View.VISIBLE);
            } else if (model.getStudents().equals("true")) {
                mRoleImageView.setImageResource(R.drawable.member_label1);
                mRoleImageView.setVisibility(View.VISIBLE);
            }

            // Seeds RongIM's cache with this member directly, while the provider below answers for
            // users looked up later.
            RongIM.getInstance().refreshUserInfoCache(new UserInfo(model.getUserId(), model.getName(), Uri.parse(model.getImgUrl())));
            // Registered for every row and again on each tap; every registration is an equivalent
            // provider that answers from the preferences, with "" for a userId that was never
            // stored.
            RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
                @Override
                public UserInfo getUserInfo(String userId) {
                    return new UserInfo(userId, sharedPreferences.getString(userId + "_Name", ""), Uri.parse(sharedPreferences.getString(userId + "_Pic", "")));
                }
            }, true);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(model.getUserId() + "_Name", model.getName());
            editor.putString(model.getUserId() + "_Pic", model.getImgUrl());
            // commit writes synchronously, so the keys exist before the provider can be asked for
            // them.
            editor.commit();

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("mlog", "UserId:" + model.getUserId());
                    Log.i("mlog", "UserName:" + model.getName());
                    Log.i("mlog", "UserPic:" + model.getImgUrl());

                    // Stored globally in Basic before the chat opens; this activity does not read
                    // them.
                    Basic.ConversationName = model.getName();
                    Basic.ConversationID = model.getUserId();
                    RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
                        @Override
                        public UserInfo getUserInfo(String userId) {
                            return new UserInfo(userId, sharedPreferences.getString(userId + "_Name", ""), Uri.parse(sharedPreferences.getString(userId + "_Pic", "")));
                        }
                    }, true);
                    // Opens the private chat with the tapped member's userId and an empty string
                    // as the title argument.
                    RongIM.getInstance().startPrivateChat(SchoolMembersActivity.this, model.getUserId(), "");
                }
            });

            mNewsLinearLayout.addView(view);
        }
    }

    /**
     * 停止线程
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
        switch (v.getId()) {
            case R.id.mBackImageView:
                finish();
                break;
            default:
                break;
        }
    }

    static class MyHandler extends Handler {
        WeakReference<SchoolMembersActivity> mActivity;

        public MyHandler(SchoolMembersActivity activity) {
            mActivity = new WeakReference<SchoolMembersActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolMembersActivity theActivity = mActivity.get();
            // Once only the weak reference remains, the activity may already be collected; in that
            // case the message is dropped.
            if (theActivity == null) {
                return;
            }
            theActivity.stopThread();
            theActivity.mPromptMessage.CloseLoadingRelativeLayout();

            switch (msg.what) {
                case 0:
                    // A non-empty Basic.msg adds the user_21 error prompt before the row check.
                    if (!Basic.msg.equals("")) {
                        theActivity.mPromptMessage.ErrorPrompt(theActivity.getString(R.string.user_21));
                    }
                    if (theActivity.list.size() > 0) {
                        theActivity.BindViewData();
                    } else {
                        theActivity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout) {
        loadDataSource();
        // Finishes the pull indicator at once, and the rows arrive later through the handler; a
        // refresh during a running load starts nothing.
        pullToRefreshLayout.refreshFinish(0);
    }

    @Override
    public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {

    }

}
