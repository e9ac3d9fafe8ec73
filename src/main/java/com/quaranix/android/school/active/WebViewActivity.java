/*
 * Shows one web page in a WebView. The header title and the page URL come from the "title" and
 * "url" extras, and the back button finishes the activity.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 网页：标题与地址来自 extras 的 "title"、"url"
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.mTitleTextView)).setText(bundle.getString("title"));
		WebView mWebView = (WebView) findViewById(R.id.mWebView);
		// Any WebViewClient makes links the page follows load inside this WebView instead of
		// passing them to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(bundle.getString("url"));
		findViewById(R.id.mBackImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
