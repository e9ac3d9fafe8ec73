/*
 * Shows one notice whose fields arrive as intent extras: its type, creation date, remark, two name
 * labels, and a grid of photo thumbnails built from a comma-separated URL list. When the "state"
 * extra is "1" and "isread" is "true", it also sends a read record for the notice id on a
 * background thread and only logs the reply. BindPhoto runs through a Handler post after onCreate
 * has filled the id and photos fields. Tapping a thumbnail opens GalleryUrlActivity with the whole
 * list and that photo's index.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;

public class MessageInfoActivity extends Activity implements OnClickListener {

	private TextView mNofiTextView,mCreatedtTextView,mRemarkTextView,mTextView_02,mTextView_01;
	private ImageView mBackImageView;
	public LinearLayout mAddLinearLayout;
	public Context context;
	public ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_info);
		// BindPhoto and the image loader both use this stored context to inflate rows and load
		// images.
		context=this;
		mImageLoader=new ImageLoader(context);
		
		mAddLinearLayout=(LinearLayout)findViewById(R.id.mAddLinearLayout);
		mBackImageView=(ImageView)findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
		mNofiTextView=(TextView)findViewById(R.id.mNofiTextView);
		mCreatedtTextView=(TextView)findViewById(R.id.mCreatedtTextView);
		mTextView_02=(TextView)findViewById(R.id.mTextView_02);
		mTextView_01=(TextView)findViewById(R.id.mTextView_01);
		mRemarkTextView=(TextView)findViewById(R.id.mRemarkTextView);
		
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			mNofiTextView.setText("通知类型："+bundle.getString("name"));
			mCreatedtTextView.setText(bundle.getString("createdt"));
			mRemarkTextView.setText(bundle.getString("remark"));
			
			// These fill the id and photos fields declared further down. Field initializers run at
			// construction, so the fields hold "" until this point.
			id=bundle.getString("id");
			photos=bundle.getString("photos");
			Log.i("mlog", "photos:"+photos);
			String state=bundle.getString("state");
			// The split turns "a.jpg,b.jpg,c.jpg,d.jpg" into four URLs, which BindPhoto lays out
			// as two rows. An empty string splits to a one-element array holding "", so the check
			// below keeps that single blank URL from being bound.
			final String[] photoUrls=photos.split(",");
			if(!photos.equals("")){	
				// This Handler is created on the main thread, so the post runs BindPhoto on that
				// thread once onCreate has returned.
				Handler handler=new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						BindPhoto(photoUrls);
					}
				});
			}
			
			
			// With state "0", the first label shows the real name held by Basic.model. With "1",
			// both labels come from the extras. Any other value leaves both labels as the layout
			// sets them.
			if(state.equals("0")){
				mTextView_01.setText(Basic.model.getRealname());
				mTextView_02.setText(bundle.getString("classname"));
			}else if(state.equals("1")){
				mTextView_02.setText(bundle.getString("classname"));
				mTextView_01.setText(bundle.getString("sendname"));
				
				if(bundle.getString("isread").equals("true")){
					if(!id.equals("")){
						//**********************************************************班级通知阅读日志*******************************************************************
						thread=new Thread(new Runnable() {
							@Override
							public void run() {
								String result=BasicDataSource.Read(id);
								Log.i("mlog", "result:" + result);
							}
						});
						// A newly built Thread is never alive, so start is always reached here.
						if(!thread.isAlive()){
							thread.start();
						}
					}
				}
			}
		}
		

	}
	
	private String id="";
	private String photos="";
	// Fills rows of up to three thumbnails each
	private void BindPhoto(String[] photoUrls){
		// Clearing first means a second call replaces the rows rather than adding more.
		mAddLinearLayout.removeAllViews();
		int i=0;
		// Each pass inflates one row and uses up to three URLs, moving i past each one it binds.
		// With five URLs, row one takes indices 0-2 and row two takes 3 and 4, leaving its third
		// slot unbound.
		while(i < photoUrls.length){
			LayoutInflater inflater=LayoutInflater.from(context);
			// The throwaway LinearLayout parent gives the row LinearLayout layout params without
			// attaching it. The row is added to mAddLinearLayout at the end of the pass.
			View view=inflater.inflate(R.layout.build_photo_item, new LinearLayout(context),false);
			// This first slot always passes, because the loop condition has just checked the same
			// bound.
			if(i<photoUrls.length){
				String url=photoUrls[i];
				final int position=i;
				final ImageView imageView=(ImageView)view.findViewById(R.id.mImageView_01);
				if(mImageLoader==null){
					mImageLoader=new ImageLoader(context);
				}
				mImageLoader.DisplayImage(url, imageView, false);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("mlog", "photos:"+photos);
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("photo",photos);
						// Position is the photo's index in the full list. The request codes 1-3
						// follow the slot within the row.
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						intent.setClass(MessageInfoActivity.this, GalleryUrlActivity.class);
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
				i++;
			}
			// The second and third slots repeat the first slot's steps with their own ImageView
			// and request code. They are skipped once the URLs run out partway through a row.
			if(i<photoUrls.length){
				String url=photoUrls[i];
				final int position=i;
				final ImageView imageView=(ImageView)view.findViewById(R.id.mImageView_02);
				if(mImageLoader==null){
					mImageLoader=new ImageLoader(context);
				}
				mImageLoader.DisplayImage(url, imageView, false);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("mlog", "photos:"+photos);
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("photo",photos);
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						intent.setClass(MessageInfoActivity.this, GalleryUrlActivity.class);
						startActivityForResult(intent, 2);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
				i++;
			}
			if(i<photoUrls.length){
				String url=photoUrls[i];
				final int position=i;
				final ImageView imageView=(ImageView)view.findViewById(R.id.mImageView_03);
				if(mImageLoader == null){
					mImageLoader=new ImageLoader(context);
				}
				mImageLoader.DisplayImage(url, imageView, false);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("mlog", "photos:"+photos);
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("photo",photos);
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						intent.setClass(MessageInfoActivity.this, GalleryUrlActivity.class);
						startActivityForResult(intent, 3);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
				i++;
			}
			mAddLinearLayout.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		// The back image is the only view registered with this listener, so it is the only case.
		switch(v.getId()){
		case R.id.mBackImageView:
			finish();
			break;
		}
		
	}

	private Thread thread;
}
