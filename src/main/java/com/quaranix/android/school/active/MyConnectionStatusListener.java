/*
 * Logs RongIM connection status changes under the mlog tag; statuses other than the five listed
 * fall through the switch without a log line.
 */
package com.quaranix.android.school.active;

import android.util.Log;

import io.rong.imlib.RongIMClient;

public class MyConnectionStatusListener implements
		RongIMClient.ConnectionStatusListener {
	@Override
	public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
		switch (connectionStatus) {
		case CONNECTED: // 连接成功。
			Log.i("mlog", "连接成功");
			break;
		case DISCONNECTED: // 断开连接
			Log.i("mlog", "断开连接");
			break;
		case CONNECTING: // 连接中
			Log.i("mlog", "连接中");
			break;
		case NETWORK_UNAVAILABLE: // 网络不可用
			Log.i("mlog", "网络不可用");
			break;
		case KICKED_OFFLINE_BY_OTHER_CLIENT: // 用户账户在其他设备登录，本机会被踢掉线
			Log.i("mlog", "用户账户在其他设备登录，本机会被踢掉线");
			break;
		}
	}
}
