/*
 * Shows the user's schools as an A–Z index. A background thread fetches the list with
 * BasicDataSource.getMySchool, and MyHandler passes the result to the main thread, where BindView
 * rebuilds the layout with one letter header per letter and a row for each matching school. The
 * search box rebinds the list already in memory on every keystroke. The "action.refresh" broadcast
 * clears the list and fetches again. The thread field is what keeps two fetches from running at
 * once.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.BasicDataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyNumberActivity extends Activity implements OnClickListener{
	
	private LinearLayout mLinearLayout;
	private EditText mSearchEditText;//搜索名字
	private ImageView mBackImageView;//关闭
	private ImageLoader mImageLoader;
	private Context context;
	private RelativeLayout mNumRelativeLayout;//添加新的学校
	private PromptMessage mPromptMessage;
	/**
	 * Created along with the instance so the worker thread has somewhere to post its result; it
	 * holds the activity only weakly.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Non-null while a fetch is running; MyHandler clears it when the result arrives, which lets
	 * loadBindData start another.
	 */
	private Thread thread;
	/**
	 * Replaced as a whole by the worker when a fetch succeeds, emptied by the refresh receiver,
	 * and read by BindView on the main thread.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_number);
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		context = this;
		mImageLoader = new ImageLoader(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.refresh");
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mRefreshBroadcastReceiver, filter);
		initView();
		loadBindData();
	}
	private void initView(){
		mLinearLayout = (LinearLayout)findViewById(R.id.mLinearLayout);
		mSearchEditText = (EditText)findViewById(R.id.mSearchEditText);
		mSearchEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each change rebuilds the whole index from the current list; no new fetch is
				// made.
				BindView();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}	
		});
		mNumRelativeLayout = (RelativeLayout)findViewById(R.id.mNumRelativeLayout);
		mNumRelativeLayout.setOnClickListener(this);
		mBackImageView = (ImageView)findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
	}
	private void loadBindData(){	
		// Only one fetch runs at a time: a call made while thread is set, including one from the
		// refresh receiver, does nothing.
		if(thread == null){
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));		
			thread = new Thread(new Runnable(){
				public void run() {
					try {
						// If this throws, list keeps its previous contents (empty after a
						// refresh), and the message below is still sent so the loading prompt gets
						// closed.
						list = BasicDataSource.getMySchool();	
						Log.i("mlog","::"+list.size());
					}catch(Exception ex){
						Log.i("mlog","异常信息："+ex.getMessage());
					}
					// what=0 is the only code MyHandler acts on; it makes BindView run on the main
					// thread.
					Message message=new Message();
					message.what=0;
					mHandler.sendMessage(message);
				}});
			if(!thread.isAlive()){
				thread.start();
			}	
		}		
	}
	/**
	 * Makes 26 passes over list, one per letter 'A'..'Z'. A model shows under a letter only when
	 * getTitle equals that single letter exactly, and with non-empty search text its name must
	 * also contain that text, case-sensitively. Example: schools titled "B" named "Bay High" and
	 * "C" named "Cole", search "High": header B keeps one row, and header C is hidden along with
	 * every other empty letter.
	 */
	private void BindView(){
		mLinearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
	    for(char i='A';i<='Z';i++){
	    	boolean flg=false;
	    	// The header is added before its rows so they land beneath it; it is hidden afterwards
	    	// if no row was added.
	    	View view = inflater.inflate(R.layout.munber_list_item, new LinearLayout(context),false);
	    	TextView mTopNameTextView = (TextView)view.findViewById(R.id.mTopNameTextView);
	    	mTopNameTextView.setText(i+"");
	    	mLinearLayout.addView(view);
	    	for(final ListItemModel model:list){
	    		if(model.getTitle().equals(String.valueOf(i))){
	    			String searchKwyWord = mSearchEditText.getText().toString();
	    			if (!searchKwyWord.equals("")) {
	    				if (!model.getName().contains(searchKwyWord)) {
	    					continue;
	    				}
	    			}
	    			flg=true;
	    			view = inflater.inflate(R.layout.number_item_item, new LinearLayout(context),false);
	    			// This clickable layout shares the id R.id.mNumRelativeLayout with the page's
	    			// add-school area but gets its own listener, so row clicks never reach
	    			// onClick.
	    			RelativeLayout mRelativeLayout = (RelativeLayout)view.findViewById(R.id.mNumRelativeLayout);
	    			if(mRelativeLayout!=null){
	    				ImageView imageView = (ImageView)mRelativeLayout.findViewById(R.id.mSchoolImageView);
	    				imageView.setTag(model.getImgUrl());
	    				if(mImageLoader==null){
	    					mImageLoader = new ImageLoader(context);
	    				}
	    				mImageLoader.DisplayImage(model.getImgUrl(),imageView,false);
	    				TextView textView = (TextView)mRelativeLayout.findViewById(R.id.mSchoolNameTextView);
	    				textView.setText(model.getName());
	    				// Opens AttentionActivity with this school's id plus a fixed title and
	    				// url.
	    				mRelativeLayout.setOnClickListener(new OnClickListener(){
	    					public void onClick(View v) {
	    						Intent intent = new Intent();
	    						Bundle bundle = new Bundle();
	    						bundle.putString("id",model.getId());
	    						bundle.putString("title", getString(R.string.my009));
	    						bundle.putString("url","http://school-app.example/terms ");
	    						intent.putExtras(bundle);
	    						intent.setClass(MyNumberActivity.this,AttentionActivity.class);
	    						startActivity(intent);
	    						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	    					}});
	    				
	    				mLinearLayout.addView(view);	    				
	    			}
	    		}
	    	}
	    	if(!flg){
	    		mTopNameTextView.setVisibility(View.GONE);
	    	}  			
	    }
	    // Runs on every rebind, so it also executes on search keystrokes.
	    mPromptMessage.CloseLoadingRelativeLayout();
	}
	/**
	 * Only drops the reference so loadBindData can start a new worker; a running thread is not
	 * interrupted.
	 */
	private void stopThread(){
		if(thread != null){
			thread = null;
		}
	}
	@Override
	public void onDestroy(){
		stopThread();
		super.onDestroy();
		unregisterReceiver(mRefreshBroadcastReceiver);
	}
	/**
	 * Static with a weak reference, so queued messages do not keep a finished activity alive; if
	 * the activity has been collected, the message is dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<MyNumberActivity> mActivity;
		 public MyHandler(MyNumberActivity activity){
			mActivity = new WeakReference<MyNumberActivity>(activity);
		 }		
		@Override
		public void handleMessage(Message msg){
			MyNumberActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Cleared before binding, so a refresh arriving after this point can start a new
			// fetch.
			activity.stopThread();			
			switch (msg.what) {
			  case 0:
				  activity.BindView();
				  break;
			  default:
				  break;
			  }			
			  super.handleMessage(msg);
		}			
    }
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.refresh")) {
				// The list is emptied before reloading; if the reload then fails, the index is
				// bound empty.
				list.clear();
				loadBindData();
			}
		}
	};
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.mBackImageView:
			finish();
			break;
		// Only the page's own add-school area reaches this case; it opens RecommendActivity with
		// the slide-left transition.
		case R.id.mNumRelativeLayout:
			Intent intent = new Intent();
			intent.setClass(MyNumberActivity.this,RecommendActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}
}
