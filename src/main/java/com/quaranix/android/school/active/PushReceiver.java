/*
 * Work is chosen by the "action" int in the broadcast extras. The server call runs on a thread of
 * its own, while the feedback and notification steps run directly in onReceive. Codes other than
 * the two handled ones are ignored.
 */
package com.quaranix.android.school.active;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushConsts;
import com.igexin.sdk.PushManager;
import com.quaranix.android.school.data.BasicDataSource;

/**
 * Handles igexin push broadcasts. GET_CLIENTID registers the client id with the server;
 * GET_MSG_DATA posts a "版本更新" notification that opens UpdataActivity.
 */
public class PushReceiver extends BroadcastReceiver {

	public static StringBuilder payloadData = new StringBuilder();
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		
		Bundle bundle = intent.getExtras();
		Log.i("mlog","onReceive() action="+bundle.getInt("action"));
		switch(bundle.getInt("action")){		
		case PushConsts.GET_CLIENTID:
			// Final so the worker thread below can capture it.
			final String clientid = bundle.getString("clientid");
			// 登记客户端ID
			new Thread(new Runnable() {
				public void run() {
					try {
						// Failures are only logged; the id is not sent again.
						BasicDataSource.AddClientID(clientid);
					} catch (Exception e) {
						Log.i("mlog", "AddClientID异常：" + e.getMessage());
					}
				}
			}).start();
			break;
		case PushConsts.GET_MSG_DATA:
			Log.i("mlog", "透出消息：进来了");
			
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");
			// Reports the message back to the push service with the taskid and messageid from the
			// extras before the notification is built.
			PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
			Intent updataIntent =new Intent(context,UpdataActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
			// brings back an existing UpdataActivity by removing what sits above it.
			updataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 // 创建一个NotificationManager的引用   
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 定义Notification的各种属性   
			Notification notification= new Notification();
			notification.icon = R.drawable.icon;
			notification.tickerText = "版本更新";
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.audioStreamType = -1; 
            // 定义下拉通知栏时要展示的内容信息  
			intent.setClass(context, MyActivity.class);
			// FLAG_ONE_SHOT lets this PendingIntent be used only once.
			PendingIntent contentIntent = PendingIntent.getActivity( context, 0,updataIntent,PendingIntent.FLAG_ONE_SHOT);		
			// Sets the title and text shown in the pulled-down shade and attaches the tap intent;
			// the drawable id then doubles as the notification id, so each new message replaces
			// the previous notification instead of adding another.
			notification.setLatestEventInfo(context, "版本更新", "发现新的版本",contentIntent);
			 // 用上面的属性发通知
			notificationManager.notify(R.drawable.icon, notification);
			break;
		default:
			break;
		}

	}
}
