/*
 * Stand-in for the IM SDK's client (io.rong.imlib.RongIMClient), which is not served by any registry
 * here and needs native code. It keeps the connection state of this process only: no server, no
 * messages. Only the members the app calls are here.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.notification.PushNotificationMessage;

public class RongIMClient {
	private static final RongIMClient instance = new RongIMClient();

	public static RongIMClient getInstance() {
		return instance;
	}

	/** Ends the connection and reports DISCONNECTED to the status listener. */
	public void disconnect() {
		// Only the listener registered through RongIM is told; the SDK also closes its server
		// connection.
		io.rong.imkit.RongIM.status(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
	}

	public enum ErrorCode {
		UNKNOWN
	}

	public static abstract class ConnectCallback {
		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);

		public abstract void onTokenIncorrect();
	}

	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			CONNECTED, DISCONNECTED, CONNECTING, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
		}

		void onChanged(ConnectionStatus status);
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	public interface OnReceivePushMessageListener {
		boolean onReceivePushMessage(PushNotificationMessage message);
	}
}
