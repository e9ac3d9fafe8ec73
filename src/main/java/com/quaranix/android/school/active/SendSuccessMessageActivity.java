/*
 * Shows the user's sent messages as a scrolling list that is loaded page by page. onCreate builds
 * the views and starts the first load, and pull-to-refresh and load-more start later ones. Each
 * load fetches one page from BasicDataSource.getOutbox on a worker thread and appends it to the
 * shared list. It then posts message 0 to MyHandler, which runs on the main thread, closes the
 * loading prompt and rebuilds every row. The thread field doubles as a busy flag, so only one load
 * runs at a time.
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
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;
import com.quaranix.android.widget.PullToRefreshRelativeLayout;
import com.quaranix.android.widget.PullToRefreshScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SendSuccessMessageActivity extends Activity implements View.OnClickListener,PullToRefreshRelativeLayout.OnRefreshListener
{
	
	private Context context;
	
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private PullToRefreshScrollView mRefreshScrollView;
	private LinearLayout mMessageLinearLayout;
	private PromptMessage mPromptMessage;  
	private ImageView mBackImageView;
	
	/**
	 * Holds the activity only weakly, so a message that arrives after the activity has been
	 * collected is dropped instead of keeping it alive.
	 */
	private MyHandler mHandler = new MyHandler(this);
    /**
     * Non-null while a load is running; loadDataSource, onRefresh and onLoadMore all test it, and
     * only stopThread clears it.
     */
    private Thread thread;
    /**
     * Holds every page loaded so far. Pages are appended on the worker thread and read on the main
     * thread only after the handler message arrives.
     */
    private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
    
    private int pageIndex=1; // 第几页
    private int pageSize=10; // 页大小

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_success_message);
		initView();
		// Must follow initView, because the load uses mPromptMessage and mRefreshScrollView.
		loadDataSource();
	}
	
	private void initView()
	{
		context=this;
    	
    	mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
    	mRefreshRelativeLayout=(PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);
    	mRefreshRelativeLayout.setOnRefreshListener(this);
    	mRefreshScrollView=(PullToRefreshScrollView) findViewById(R.id.mRefreshScrollView);
    	mMessageLinearLayout=(LinearLayout) findViewById(R.id.mMessageLinearLayout);
    	mBackImageView=(ImageView) findViewById(R.id.mBackImageView);
    	mBackImageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.mBackImageView:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
     * 读取数据
     */
	private void loadDataSource()
	{
		//显示进度条
    	if (thread == null)
        {
    		// When a load is already running the whole method does nothing, so overlapping
    		// requests are dropped rather than queued.
    		mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
    		thread = new Thread(new Runnable() 
	        {	
				@Override
				public void run()
				{
					try 
					{
						// On any exception the list keeps its old contents, and the handler is
						// still notified below so the loading prompt closes.
						ArrayList<ListItemModel> _list = BasicDataSource.getOutbox(pageIndex, pageSize);
						for (ListItemModel model : _list) 
		                {
		                	list.add(model);
		                }
		                // A page shorter than pageSize is the last one and turns load-more off.
		                if(_list.size()<pageSize)
		                {
		                	mRefreshScrollView.setLoadMore(false);
		                }
					} 
					catch (Exception e)
					{
						Log.i("mlog", "loadDataSource异常信息：" + e.getMessage());
					}
					mHandler.sendEmptyMessage(0);
				}
			});  
			// A newly built Thread is never alive, so start runs exactly once per load.
			if(!thread.isAlive())
			{
				  thread.start();  
			}
        }
    }
	
    /**
     * 绑定数据
     */
    private void BindViewData()
    {
    	// Every row is rebuilt from the full list, so rows from earlier pages are not added twice.
    	mMessageLinearLayout.removeAllViews();
    	LayoutInflater inflater = LayoutInflater.from(context);
    	for (final ListItemModel model : list) 
    	{
    		// Passing a throwaway parent with attach false gives the row layout params without
    		// attaching it; it is added to mMessageLinearLayout at the end of the loop.
    		View view = inflater.inflate(R.layout.send_success_index_list_item, new LinearLayout(context),false);
        	TextView mNofiTextView=(TextView) view.findViewById(R.id.mNofiTextView);
        	mNofiTextView.setText(Basic.getHashMap(false).get(model.getName()));
        	TextView mRecipientTextView=(TextView) view.findViewById(R.id.mRecipientTextView);
        	// Both a null class name and the literal text "null" show an empty recipient label.
        	if(model.getClassName()!=null && !model.getClassName().equals("null"))
        	{
        		mRecipientTextView.setText("接收班级："+model.getClassName());
        	}
        	else
        	{
        		mRecipientTextView.setText("接收班级："+"");
        	}
        	TextView mRemarkTextView=(TextView) view.findViewById(R.id.mRemarkTextView);
        	mRemarkTextView.setText(model.getRemark());
        	TextView mCreatedtTextView=(TextView) view.findViewById(R.id.mCreatedtTextView);
        	mCreatedtTextView.setText(model.getCreatedt());
        	view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent=new Intent();
			        Bundle bundle=new Bundle();
			    	bundle.putString("name",Basic.getHashMap(false).get(model.getName()));
			    	bundle.putString("classname",model.getClassName());
			    	bundle.putString("remark",model.getRemark());
			    	bundle.putString("createdt", model.getCreatedt());
			    	// Every row in this list passes state "0" to MessageInfoActivity.
			    	bundle.putString("state", "0");
			    	bundle.putString("photos", model.getPhotos());
			    	intent.putExtras(bundle);
			    	intent.setClass(SendSuccessMessageActivity.this, MessageInfoActivity.class);
		        	startActivity(intent);
		        	SendSuccessMessageActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			mMessageLinearLayout.addView(view);
		}
    }
    
    /**
     * 停止线程
     */
    private void stopThread()
	{
		if (thread != null)
		{
			// Only the reference is dropped; a running worker is not stopped and still posts its
			// message. Clearing it is what lets the next loadDataSource start.
			thread = null;
		}
	}
    
	/**
     * 停止线程并释放资源
     */
    @Override
    public void onDestroy()
    {
    	stopThread();
        super.onDestroy();
    }
    
    @Override
	public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout)
	{
		// Resets to page 1 before loading, so stale pages are not kept. A running load drops the
		// refresh.
		if (thread == null)
		{
			this.list.clear();
			pageIndex=1;
			mRefreshScrollView.setLoadMore(true);
		}
		loadDataSource();
		// Called at once, before the load finishes; the loading prompt covers the wait.
		pullToRefreshLayout.refreshFinish(0);
	}

	@Override
	public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout)
	{
		// The next page number is set before the load starts; a running load drops the request.
		if (thread == null)
		{
			// For example, the first load-more moves pageIndex from 1 to 2. If a load is busy the
			// index stays the same, because loadDataSource will not start a new load.
			pageIndex++;
		}
		loadDataSource();
		pullToRefreshLayout.loadmoreFinish(0);
	}

    /**
     * 自定义handler
     */
	static class MyHandler extends Handler
	{
		WeakReference<SendSuccessMessageActivity> mActivity;  
		  
        public MyHandler(SendSuccessMessageActivity activity) 
        {  
            mActivity = new WeakReference<SendSuccessMessageActivity>(activity);  
        }  
  
        @Override
        public void handleMessage(Message msg) 
        { 
            SendSuccessMessageActivity activity = mActivity.get();
            if (activity == null)
            {
            	return;
            }
            // Cleared first so that the next refresh or load-more can start a load.
            activity.stopThread();
            activity.mPromptMessage.CloseLoadingRelativeLayout();
            switch (msg.what)
            {
            	case 0:
            		// A non-empty Basic.msg shows an error, yet any rows already in the list are
            		// still bound below.
            		if(!Basic.msg.equals(""))
            		{
            			activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
            		}
            		// An empty list, for example after a failed first page, shows the no-data
            		// message instead of rows.
            		if (activity.list.size() > 0)
            		{
            			activity.BindViewData();
            		}
            		else
            		{
            			activity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
            		}
            		break;
    			default:
    				break;
            }   
            super.handleMessage(msg);  
        }  
	}
}
