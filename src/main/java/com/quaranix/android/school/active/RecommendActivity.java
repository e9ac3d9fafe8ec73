/*
 * Lists all schools from BasicDataSource.getSchool as an A–Z index with a search box. A background
 * thread loads list, and MyHandler clears the thread reference on the main thread and calls
 * BindView. Each keystroke in the search box rebinds from memory. Tapping a school opens
 * AttentionActivity with its id. No refresh broadcast is handled, so the list is fetched once per
 * activity instance.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

public class RecommendActivity extends Activity implements OnClickListener{
	private LinearLayout mLinearLayout;
	private EditText mSearchEditText;//搜索名字
	private ImageView mBackImageView;//关闭
	private ImageLoader mImageLoader;
	private Context context;
	/**
	 * Handler the worker thread posts its result to; it holds the activity only weakly.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private PromptMessage mPromptMessage;
	/**
	 * Replaced by the worker only when getSchool returns; until then, and after a failure, it
	 * stays empty.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	/**
	 * Set while the fetch runs; loadBindData starts nothing while it is non-null.
	 */
	private Thread thread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		context = this;
		mImageLoader = new ImageLoader(context);
		initView();
		loadBindData();
	}
	private void initView(){
		mSearchEditText = (EditText)findViewById(R.id.mSearchEditText);
		mSearchEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Rebinds from the in-memory list on each change, with no new fetch; BindView also
				// closes the loading prompt each time.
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
		mBackImageView = (ImageView)findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		
		mLinearLayout=(LinearLayout)findViewById(R.id.mLinearLayout);
	}
	private void loadBindData(){
		if(thread == null){
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));		
			thread = new Thread(new Runnable(){
				public void run() {
					try
					{	
						// Any exception leaves list as it was, and message 0 is still sent, so the
						// prompt closes over whatever list holds.
						list = BasicDataSource.getSchool();
					}catch(Exception ex){
					}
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
	 * Example with search "Park": a school titled "P" named "Park View" is listed under P, one
	 * titled "p" is never listed, and every letter without a match loses its header.
	 */
	private void BindView(){
		mLinearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
	    for(char i='A';i<='Z';i++){
	    	boolean flg=false;
	    	View view = inflater.inflate(R.layout.munber_list_item, new LinearLayout(context),false);
	    	TextView mTopNameTextView = (TextView)view.findViewById(R.id.mTopNameTextView);
	    	mTopNameTextView.setText(i+"");
	    	mLinearLayout.addView(view);
	    	for(final ListItemModel model:list){
	    		// Every model is checked once per letter, so each rebind scans the whole list 26
	    		// times.
	    		if(model.getTitle().equals(String.valueOf(i))){
	    			String searchKwyWord = mSearchEditText.getText().toString();
	    			if (!searchKwyWord.equals("")) {
	    				if (!model.getName().contains(searchKwyWord)) {
	    					continue;
	    				}
	    			}
	    			flg=true;
	    			view = inflater.inflate(R.layout.number_item_item, new LinearLayout(context),false);
	    			// This clickable layout gets its own listener, so row clicks never reach
	    			// onClick below.
	    			RelativeLayout mRelativeLayout = (RelativeLayout)view.findViewById(R.id.mNumRelativeLayout);
	    			if(mRelativeLayout!=null){
	    				ImageView imageView = (ImageView)mRelativeLayout.findViewById(R.id.mSchoolImageView);
	    				imageView.setTag(model.getImgUrl());
	    				if(mImageLoader==null){
	    					mImageLoader = new ImageLoader(context);
	    				}
	    				// The loader is recreated if it is null, then asked to show the school's
	    				// image URL in this row.
	    				mImageLoader.DisplayImage(model.getImgUrl(),imageView,false);
	    				TextView textView = (TextView)mRelativeLayout.findViewById(R.id.mSchoolNameTextView);
	    				textView.setText(model.getName());
	    				mRelativeLayout.setOnClickListener(new OnClickListener(){
	    					public void onClick(View v) {
	    						Intent intent = new Intent();
	    						Bundle bundle = new Bundle();
	    						bundle.putString("id",model.getId());
	    						bundle.putString("title", getString(R.string.my009));
	    						bundle.putString("url","http://school-app.example/terms ");
	    						intent.putExtras(bundle);
	    						intent.setClass(RecommendActivity.this,AttentionActivity.class);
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
	    // Ends the loading prompt that loadBindData opened once the first bind happens.
	    mPromptMessage.CloseLoadingRelativeLayout();
	}
	/**
	 * Drops the reference only; a running fetch keeps going and still posts its result.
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

	}
	
	/**
	 * Static with a weak reference; if the activity has been collected, the result is dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<RecommendActivity> mActivity;
		 public MyHandler(RecommendActivity activity){
			mActivity = new WeakReference<RecommendActivity>(activity);
		 }		
		@Override
		public void handleMessage(Message msg){
			RecommendActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Cleared before binding, so a later loadBindData call would start a new fetch.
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

	@Override
	public void onClick(View view) {
		// Only the back button is wired to this listener, and it closes the page.
		switch(view.getId()){
		case R.id.mBackImageView:
			finish();
			break;
		}
	}
}
