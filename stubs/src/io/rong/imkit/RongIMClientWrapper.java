/* Stand-in for the IM SDK's client wrapper (io.rong.imkit.RongIMClientWrapper): holds the connection status listener. */
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

public class RongIMClientWrapper {

	public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
		RongIM.statusListener = listener;
	}
}
