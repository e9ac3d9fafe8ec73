/*
 * Holds one eagerly created RongCloudEvent. setOtherListener hands RongIM a new
 * MyReceiveMessageListener on every call, so incoming messages go to that listener.
 */
package com.quaranix.android.rong.app;

import com.quaranix.android.school.active.MyReceiveMessageListener;

import io.rong.imkit.RongIM;

/**
 * 融云事件监听
 */
public class RongCloudEvent {
	private static RongCloudEvent mRongCloudInstance = new RongCloudEvent();

	public static RongCloudEvent getInstance() {
		return mRongCloudInstance;
	}

	/**
	 * 连接成功后设置消息接收监听
	 */
	public void setOtherListener() {
		RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
	}
}
