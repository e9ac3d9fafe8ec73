/*
 * Shows a paged list of news items for the id passed in the starting intent. LoadData fetches one
 * page of pageSize items on a background thread into list. MyHandler then closes the loading
 * prompt, clears the thread reference and appends one view per item to mNewsLinearLayout.
 * Pull-to-refresh resets to page 1 and empties both list and views, while load-more moves to the
 * next page and appends. The thread field keeps at most one fetch running, and a non-empty
 * Basic.msg is shown as an error after each bind.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;
import com.quaranix.android.widget.PullToRefreshRelativeLayout;
import com.quaranix.android.widget.PullToRefreshRelativeLayout.OnRefreshListener;
import com.quaranix.android.widget.PullToRefreshScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NewsActivity extends Activity implements OnRefreshListener,OnClickListener{

	private Context context;
	private LinearLayout mNewsLinearLayout;
	private TextView mTitleName;
	private ImageLoader mImageLoader;
	private Thread thread = null;
	private ImageView mBackImageView;
	private PromptMessage mPromptMessage;
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private PullToRefreshScrollView mRefreshScrollView;
	
	/**
	 * Holds the activity weakly, so queued results do not keep it alive.
	 */
	public MyHandler mHandler = new MyHandler(this);
	/**
	 * Holds only the latest page; earlier pages live on solely as views already added to
	 * mNewsLinearLayout.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	/**
	 * 1-based page number sent to getNews; onRefresh resets it to 1.
	 */
	private int pageIndex = 1;//当前页
	/**
	 * Items requested per page; a page returning fewer than this ends paging.
	 */
	private  int pageSize = 2;//每页条数
	/**
	 * Taken from the intent's "id" extra; stays null when the activity starts without extras and
	 * is passed to getNews as is.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		context = this;
		mRefreshRelativeLayout = (PullToRefreshRelativeLayout) findViewById(R.id.mRefreshRelativeLayout);
		mRefreshRelativeLayout.setOnRefreshListener(this);	
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		mRefreshScrollView  = (PullToRefreshScrollView)findViewById(R.id.mRefreshScrollView);
		mImageLoader = new ImageLoader(context);
		initView();
		LoadData();
	}
	private void initView(){
		mBackImageView = (ImageView)findViewById(R.id.mBackImageView);
    	mBackImageView.setOnClickListener(this);
    	
		mNewsLinearLayout = (LinearLayout)findViewById(R.id.mNewsLinearLayout);
		Bundle bundle = getIntent().getExtras();	
		mTitleName = (TextView)findViewById(R.id.mNameTextView);
		if(bundle!=null){
			mTitleName.setText(bundle.getString("title"));
			id = bundle.getString("id");
		}
	}
	/**加载数据**/
	private void LoadData(){
		
		// A call made while a fetch is running is ignored, which is why onLoadMore advances
		// pageIndex only when thread is null.
		if(thread==null){
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));			
			thread = new Thread(new Runnable(){
				public void run() {
					try
					{	
						list = BasicDataSource.getNews(id,pageIndex,pageSize);			
						// Example with pageSize 2: a page of 0 or 1 items ends paging, and a page
						// of 2 leaves load-more as it was.
						if(list.size()<pageSize){
							// A short page turns load-more off until onRefresh turns it back on.
							mRefreshScrollView.setLoadMore(false);
						}
					}catch(Exception e){
						 Log.i("mlog","LoadData："+e.getMessage());
						 // A failed fetch binds nothing new, and the views already on screen stay.
						 list = new ArrayList<ListItemModel>();
					}			
					// Sent on failure too, so the loading prompt is closed either way.
					mHandler.sendEmptyMessage(0);
				}});
			if(!thread.isAlive()){
				thread.start();
			}			
		}
	}	
	/**绑定数据**/
	private void BindViewData(){
	  
		// Appends rather than replaces: only onRefresh removes old views, so load-more pages stack
		// below earlier ones.
		LayoutInflater inflater = LayoutInflater.from(context);
		for(final ListItemModel model:list){		
			View view = inflater.inflate(R.layout.list_news_item,	new LinearLayout(context), false);
			TextView mTitleName = (TextView)view.findViewById(R.id.mTitleName);
			mTitleName.setText(model.getTitle());
			TextView mTimeTextView =(TextView)view.findViewById(R.id.mTimeTextView);
			mTimeTextView.setText(model.getCreatedt());
			if(mImageLoader==null){
				 mImageLoader = new ImageLoader(context);
			}
	    	ImageView mNewsImageView = (ImageView)view.findViewById(R.id.mNewsImageView);
			mImageLoader.DisplayImage(model.getImgUrl(),mNewsImageView,false); 
			// Makes the image fill its parent in both directions, overriding the params the item
			// layout gave it.
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			mNewsImageView.setLayoutParams(params); 
	     	TextView mRemarkTextView =(TextView)view.findViewById(R.id.mRemarkTextView);
			mRemarkTextView.setText(model.getRemark());		
			RelativeLayout mChildRelativeLayout = (RelativeLayout)view.findViewById(R.id.mChildRelativeLayout);
			// Tapping an item opens WebViewActivity with that item's title and url.
			mChildRelativeLayout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("title",model.getTitle());
					bundle.putString("url",model.getUrl());
					intent.putExtras(bundle);
					intent.setClass(NewsActivity.this,WebViewActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}});
			mNewsLinearLayout.addView(view);						
		}
	}
	
	/**停止线程**/
	private void stopThread(){
		if(thread != null){
			// Dropping the reference is what lets LoadData start a new worker; a thread already
			// running is not stopped.
			mHandler.removeCallbacks(thread);
			thread = null;
		}
	}
	/**销毁页面**/
	@Override
	public void onDestroy(){
		stopThread();
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mBackImageView:
			this.finish();
			break;
		}
	}
	
	static class MyHandler extends Handler{
		WeakReference<NewsActivity> mActivity;
		 public MyHandler(NewsActivity activity){
			mActivity = new WeakReference<NewsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg){
			NewsActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// The prompt is closed and the thread cleared before binding, so even a bind error
			// caught below leaves the screen usable and the next load allowed.
			activity.mPromptMessage.CloseLoadingRelativeLayout();
			activity.stopThread();			
			switch (msg.what) {
			  case 0:
				  try{
					 activity.BindViewData();	
					 // Basic.msg is read from the shared Basic class after the bind; any non-empty
					 // text is shown as an error even when items were bound.
					 if(!Basic.msg.equals("")){
						  activity.mPromptMessage.ErrorPrompt(Basic.msg);
					   }
				  }catch(Exception e){
					  Log.i("mlog","异常:"+e.getMessage());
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
		// The list and views are emptied and pageIndex reset before LoadData, and load-more is
		// re-enabled so that a short earlier page does not block paging again.
		list.clear();
		mNewsLinearLayout.removeAllViews();
		pageIndex = 1;
		mRefreshScrollView.setLoadMore(true);
		LoadData();
		// Called right away, not when the fetch ends; the loading prompt covers the wait.
		pullToRefreshLayout.refreshFinish(0);		
	}
	@Override
	public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {
		// The next page is requested; the new rows are appended below the existing ones. While a
		// load runs the request is dropped, and so is the page step.
		if (thread == null) {
			pageIndex++;
		}
		LoadData();	
		// As with refresh, the gesture is finished at once, before the new page arrives.
		pullToRefreshLayout.loadmoreFinish(0);	
	}
	
}
