/*
 * Records the push's target id as the current conversation, with an empty name. While
 * Basic.isConnection is set, it also connects the RongIM client with the stored user token and, on
 * success, sets up the other RongCloudEvent listeners.
 */
package com.quaranix.android.school.active;

import android.util.Log;

import com.quaranix.android.rong.app.RongCloudEvent;
import com.quaranix.android.school.data.Basic;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.notification.PushNotificationMessage;

public class MyReceivePushMessageListener implements RongIMClient.OnReceivePushMessageListener{

	@Override
	public boolean onReceivePushMessage(PushNotificationMessage message) {	
		Basic.ConversationName ="";
		Basic.ConversationID = message.getTargetId();
		Log.i("mlog","content:"+message.getContent());
		if(Basic.isConnection){
			RongIM.connect(Basic.model.getToken(),new RongIMClient.ConnectCallback(){
				@Override
				public void onSuccess(String userId) {
					Log.i("mlog", "连接：onSuccess");
					RongCloudEvent.getInstance().setOtherListener();
				}
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					Log.i("mlog", "连接：onError");
				}
				@Override
				public void onTokenIncorrect() {
					Log.i("mlog", "连接：onTokenIncorrect");
				}});
			// Cleared as soon as the connect call is issued, not in its callbacks, so later pushes
			// skip connecting whatever the result until the flag is set again.
			Basic.isConnection = false;
		}
		return false;
	}
}
