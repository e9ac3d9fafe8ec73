/*
 * Lets the user pick teachers from one school's teacher list and returns the chosen ids and names
 * to the calling activity. onCreate and initView read the school id and preselected ids from the
 * intent, wire the views and start loadDataSource, which fetches teachers on a worker thread and
 * posts message 0 to MyHandler. The handler hides the loading prompt, clears the thread field and
 * calls BindViewData to inflate one row per teacher. Row clicks, select-all and binding all keep
 * the selection in map, and Save joins it into comma-separated strings returned with result code
 * 3.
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
import android.widget.TextView;

import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;
import com.quaranix.android.widget.PullToRefreshRelativeLayout;
import com.quaranix.android.widget.PullToRefreshRelativeLayout.OnRefreshListener;
import com.quaranix.android.widget.PullToRefreshScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取教师名单
 */
public class SearchTeacherActivity extends Activity implements OnClickListener,OnRefreshListener{
	
	private ImageView mBackImageView;
	private PromptMessage mPromptMessage;
	private PullToRefreshRelativeLayout mRefreshRelativeLayout;
	private LinearLayout 	mNewsLinearLayout;
	private PullToRefreshScrollView mRefreshScrollView; 
	private Context context;
	private MyHandler mHandler = new MyHandler(this);
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	private Thread thread;
	private String schoolId = "";
	private String tearcherId = "";
	private String tearcherName = "";
	private TextView mAllTextView;
	/**
	 * Current selection, teacher id to name; each selected row's check icon also carries its id as
	 * the tag, and the two are updated together.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_teacher);
		context = this;
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		initView();
	}

	private void initView(){
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			schoolId = bundle.getString("schoolId");
			// Wrapping the ids in commas lets BindViewData match whole ids only: from "3,12" this
			// becomes ",3,12,", so id 12 matches ",12," while id 2 finds no ",2,".
			tearcherId = "," + bundle.getString("teracherId") + ",";
			
		}
		
		mBackImageView = (ImageView)findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		TextView mSaveTextView = (TextView)findViewById(R.id.mSaveTextView);
		mSaveTextView.setOnClickListener(this);
		mAllTextView = (TextView)findViewById(R.id.mAllTextView);
		mAllTextView.setOnClickListener(this);
		mNewsLinearLayout = (LinearLayout)findViewById(R.id.mNewsLinearLayout);
		mRefreshRelativeLayout = (PullToRefreshRelativeLayout)findViewById(R.id.mRefreshRelativeLayout);
		mRefreshRelativeLayout.setOnRefreshListener(this);
		mRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.mRefreshScrollView);
		mRefreshScrollView.setLoadMore(false);
		loadDataSource();
	}
	
	/**
	 * 加载数据源
	 */
	private void loadDataSource() {
		// A non-null thread means a load is still pending, so a second refresh is ignored until
		// the handler clears the field.
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				public void run() {
					try {
						// On failure list keeps its previous contents, and the message below is
						// still sent so the loading prompt is hidden.
						list = BasicDataSource.getTeacher(schoolId);
					} catch (Exception e) {
						Log.i("mlog","loadDataSource异常信息："+ e.getMessage());
					}
					mHandler.sendEmptyMessage(0);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}
	
	/**
	 * 绑定
	 */
	private void BindViewData(){
		mNewsLinearLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final ListItemModel model : list) {
        	View tView = inflater.inflate(R.layout.class_name_list_item,
        			new LinearLayout(context), false);
        	
        	TextView mClassNameTextView = (TextView)tView.findViewById(R.id.mClassNameTextView);
        	mClassNameTextView.setText(model.getName());
        	
        	final ImageView mChooseImageView = (ImageView)tView.findViewById(R.id.mChooseImageView);
        	// The map check keeps choices ticked when the rows are rebuilt after a refresh.
        	if(tearcherId.contains("," + model.getId() + ",") || map.containsKey(model.getId())){
        		mChooseImageView.setVisibility(View.VISIBLE);
        		// Preselected teachers go into the map while the rows are first bound, so saving
        		// without touching them keeps them; later bindings show the map's choice.
        		map.put(model.getId(), model.getName());
        		mChooseImageView.setTag(model.getId());
        	}
        	
        	tView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					// A non-empty tag marks the row as selected; null or "" means unselected.
					if(mChooseImageView.getTag() != null && !mChooseImageView.getTag().toString().equals("")){
						mChooseImageView.setTag("");
						mChooseImageView.setVisibility(View.GONE);
						map.remove(model.getId());
					}else{
						mChooseImageView.setTag(model.getId());
						mChooseImageView.setVisibility(View.VISIBLE);
						map.put(model.getId(), model.getName());
					}
				}
			});
        	
        	mNewsLinearLayout.addView(tView);
        }
        // Clearing the preselected ids makes them apply only to the first binding.
        tearcherId = "";
	}
	
	/**
	 * 停止线程
	 */
	private void stopThread() {
		// Only the reference is dropped; a running worker thread still finishes and posts its
		// message.
		if (thread != null) {
			thread = null;
		}
	}
	
	@Override
	public void onDestroy() {
		stopThread();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch(v.getId()){
		
			case R.id.mBackImageView:
				finish();
				break;
			case R.id.mSaveTextView:
				String tearcher_id = "";
				String tearcher_name = "";
				// Ids and names are appended in the same pass, so their positions match even
				// though HashMap order is not fixed: {5:"Li",9:"Wang"} gives "5,9," and "Li,Wang,"
				// before the trailing commas are cut.
				for (String key : map.keySet()) {
					tearcher_id += key + ",";
					tearcher_name += map.get(key) + ",";
				}
				
				// An empty map leaves both strings empty, so the user is prompted and the activity
				// stays open.
				if(tearcher_id.equals("")){
					mPromptMessage.ErrorPrompt("请选择接收教师");
					return;
				}
				
				tearcher_id = tearcher_id.substring(0, tearcher_id.length() - 1);
				tearcher_name = tearcher_name.substring(0,tearcher_name.length() - 1);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("tearcherId", tearcher_id);
				bundle.putString("tearcherName", tearcher_name);
				intent.putExtras(bundle);
				setResult(3, intent);
				finish();
				break;
			case R.id.mAllTextView:
				
				String isText = mAllTextView.getText().toString();
				IsSelected(isText);
				break;
		}
	}
	
	//当前是否全选
	private void IsSelected(String text){
		
		// The button's own label holds the toggle state: showing user_41 means select all and
		// switch the label to user_42, otherwise clear all and switch back.
		if(text.equals(getResources().getString(R.string.user_41))){
			//全选
			mAllTextView.setText(getResources().getString(R.string.user_42));
			
	        for (int i = 0; i < mNewsLinearLayout.getChildCount(); i++) {
	        	View tView = mNewsLinearLayout.getChildAt(i);
	        	// Child i is paired with list item i, which holds because BindViewData adds
	        	// exactly one row per list entry in order.
	        	ListItemModel model = list.get(i);
	        	map.remove(model.getId());
	        	ImageView mChooseImageView = (ImageView)tView.findViewById(R.id.mChooseImageView);
	    		mChooseImageView.setVisibility(View.VISIBLE);
	    		map.put(model.getId(), model.getName());
        		mChooseImageView.setTag(model.getId());
        	}
			
		}else{
			//全不选
			mAllTextView.setText(getResources().getString(R.string.user_41));
			for (int i = 0; i < mNewsLinearLayout.getChildCount(); i++) {
	        	View tView = mNewsLinearLayout.getChildAt(i);
	        	ListItemModel model = list.get(i);
	        	ImageView mChooseImageView = (ImageView)tView.findViewById(R.id.mChooseImageView);
	    		mChooseImageView.setTag("");
	    		mChooseImageView.setVisibility(View.GONE);
	    		map.remove(model.getId());
	        }
		}
		
	}

	public void onLoadMore(PullToRefreshRelativeLayout pullToRefreshLayout) {}
	/**
	 * The pull-down indicator is closed at once; the reload itself finishes later through the
	 * handler.
	 */
	public void onRefresh(PullToRefreshRelativeLayout pullToRefreshLayout) {
		loadDataSource();
		pullToRefreshLayout.refreshFinish(0);
	}
	
	/**
	 * Holds the activity through a weak reference so a pending message does not keep a finished
	 * activity alive; messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SearchTeacherActivity> mActivity;

		public MyHandler(SearchTeacherActivity activity) {
			mActivity = new WeakReference<SearchTeacherActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchTeacherActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Clearing the thread field here re-enables loadDataSource for the next refresh.
			activity.stopThread();
			activity.mPromptMessage.mPromptMessageLoadingRelativeLayout.setVisibility(View.GONE);
			
			switch (msg.what) {
				case 0: // 获取教师列表数据
					
					// A non-empty Basic.msg only shows an error; rows are still bound if the list
					// has entries.
					if(!Basic.msg.equals(""))
						activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
					
					if(activity.list.size() > 0){
						activity.BindViewData();
					}
					else{
						activity.mPromptMessage.ErrorPrompt("没有查询到更多的数据");
					}
					
					break;
			}
			super.handleMessage(msg);
		}
	}
}
