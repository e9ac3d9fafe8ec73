/*
 * Shows the remarks for one child, identified by the "id" extra, as a vertical list of teacher,
 * date and remark rows. onCreate wires the views and starts a background thread that replaces the
 * shared list from BasicDataSource.getChildRemarkById. The thread then posts message 0 to
 * MyHandler, which runs on the main thread, clears the thread field and the loading prompt, and
 * either binds rows or shows an empty-result prompt. The thread field doubles as a busy flag, so a
 * pull-to-refresh while a load is running starts nothing.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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
 * 孩子评语
 */
public class RemarkActivity extends Activity implements View.OnClickListener, PullToRefreshRelativeLayout.OnRefreshListener {

    /**
     * Created during construction on the main thread, so its messages are handled there; it holds
     * the activity only through a weak reference.
     */
    private MyHandler mHandler = new MyHandler(this);
    private ImageView mBackImageView;
    private PromptMessage mPromptMessage;
    private LinearLayout mMessageLinearLayout;
    private PullToRefreshScrollView mRefreshScrollView;
    private PullToRefreshRelativeLayout mRefreshRelativeLayout;

    /**
     * Non-null while a load is in flight; loadDataSource starts nothing while it is set, and the
     * handler nulls it once the result arrives.
     */
    private Thread thread;
    private Context context;
    private String id;
    private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark);

        initView();
        loadDataSource();
    }

    private void initView() {
        context = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, id stays null and is passed to the data source as is.
            id = bundle.getString("id");
        }

        mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
        mRefreshRelativeLayout = (PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);
        mRefreshRelativeLayout.setOnRefreshListener(this);
        mRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.mRefreshScrollView);
        // Only pull-down refresh is used; onLoadMore is left empty.
        mRefreshScrollView.setLoadMore(false);

        mMessageLinearLayout = (LinearLayout) findViewById(R.id.mMessageLinearLayout);
        mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
        mBackImageView.setOnClickListener(this);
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
                        // The list is reassigned rather than filled, so the rows always come from
                        // the list the data source returns; if the call throws, the list is left
                        // cleared and the handler reports no data.
                        list.clear();
                        list = BasicDataSource.getChildRemarkById(id);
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
        // Old rows are cleared first so a refresh replaces the list instead of appending to it.
        mMessageLinearLayout.removeAllViews();

        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        for (final ListItemModel model : list) {
            // Inflating against a throwaway LinearLayout with attach set to false gives the row
            // LinearLayout layout params without adding it anywhere yet.
            View view = mLayoutInflater.inflate(R.layout.send_success_index_list_item_03, new LinearLayout(context), false);
            TextView mNofiTextView = (TextView) view.findViewById(R.id.mNofiTextView);
            mNofiTextView.setText(model.getTeachers() + "老师");

            TextView mCreatedtTextView = (TextView) view.findViewById(R.id.mCreatedtTextView);
            mCreatedtTextView.setText(model.getCreatedt());

            TextView mRemarkTextView = (TextView) view.findViewById(R.id.mRemarkTextView);
            mRemarkTextView.setText(model.getRemark());


            mMessageLinearLayout.addView(view);
        }
    }

    /**
     * 停止线程
     */
    private void stopThread() {
        // Only drops the reference, which lets the next load start; a thread that is already
        // running still finishes and posts its message.
        if (thread != null) {
            thread = null;
        }
    }

    @Override
    public void onDestroy() {
        stopThread();
        super.onDestroy();
    }

    static class MyHandler extends Handler {
        WeakReference<RemarkActivity> mActivity;

        public MyHandler(RemarkActivity activity) {
            mActivity = new WeakReference<RemarkActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RemarkActivity theActivity = mActivity.get();
            theActivity.stopThread();
            theActivity.mPromptMessage.CloseLoadingRelativeLayout();

            switch (msg.what) {
                case 0:
                    // A non-empty Basic.msg adds the user_21 error prompt, and the row check below
                    // still runs.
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
        // The indicator is finished at once; the rows arrive later through the handler.
        pullToRefreshLayout.refreshFinish(0);
    }

    @Override
    public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {

    }
}
