/*
 * Shows a title-less screen whose content comes entirely from the conversation-list layout; it has
 * no logic of its own.
 */
package com.quaranix.android.school.active;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class ConversationListActivity extends FragmentActivity { 
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		// 消息
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_conversation_list); 
	} 
	
}
