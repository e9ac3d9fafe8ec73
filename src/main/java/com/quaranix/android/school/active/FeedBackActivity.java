/*
 * Collects feedback text on a title-less screen. The back icon closes the screen. The submit
 * button either shows an error prompt for empty input or a short success prompt through the
 * PromptMessage helper.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.quaranix.android.lib.PromptMessage;

public class FeedBackActivity extends Activity {
	private ImageView mBackImageView;
	private Button mSubmitButton;
	private EditText mReamrkEditText;
	
	public PromptMessage mPromptMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 反馈
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feed_back);
		
		// The prompt helper wraps a view from the inflated layout, so setContentView must run
		// before this line.
		View mPromprMessageView = findViewById(R.id.mPromprMessage);
		mPromptMessage = new PromptMessage(mPromprMessageView);
		
		mReamrkEditText = (EditText)findViewById(R.id.mReamrkEditText);

		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mSubmitButton = (Button) findViewById(R.id.mSubmitButton);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an exactly empty string is rejected, so whitespace-only text reaches the
				// success branch. The entered text is not read anywhere else on this screen.
				if("".equals(mReamrkEditText.getText().toString())){
					mPromptMessage.ErrorPrompt("还没有输入反馈意见哦!");
				}else{
					mPromptMessage.LoadingPrompt(true, "提交成功");
					mPromptMessage.CloseLoadingRelativeLayout();
				}
			}
		});
	}
}
