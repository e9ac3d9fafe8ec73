/*
 * Stand-in for the IM SDK's entry point (io.rong.imkit.RongIM), which is not served by any registry
 * here and needs native code and the vendor's server. connect() checks the token's form
 * ("<userId>:<secret>", as the API stand-in issues it) and reports the connection on the main
 * thread; the chat screens open through the app's own rong:// intent filters. It holds the
 * listeners and the user cache the app hands it; no message leaves this process.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class RongIM {
	private static final RongIM instance = new RongIM();
	// What the app registered, as the IM service would see it.
	public static RongIMClient.ConnectionStatusListener statusListener;
	public static RongIMClient.OnReceiveMessageListener receiveMessageListener;
	public static RongIMClient.OnReceivePushMessageListener receivePushMessageListener;
	public static UserInfoProvider userInfoProvider;
	public static final Map<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public static RongIM getInstance() {
		return instance;
	}

	public RongIMClientWrapper getRongIMClient() {
		return new RongIMClientWrapper();
	}

	/** Connects with the token "<userId>:<secret>"; the callback runs on the main thread. */
	public static RongIM connect(final String token, final RongIMClient.ConnectCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int colon = token == null ? -1 : token.indexOf(':');
				// Only the token's form is checked and CONNECTING then CONNECTED follow at once;
				// the SDK validates the token with its server, and onError is never called here.
				if (colon <= 0 || colon == token.length() - 1) {
					callback.onTokenIncorrect();
					return;
				}
				status(ConnectionStatus.CONNECTING);
				status(ConnectionStatus.CONNECTED);
				callback.onSuccess(token.substring(0, colon));
			}
		});
		return instance;
	}

	public static void status(ConnectionStatus status) {
		if (statusListener != null) {
			statusListener.onChanged(status);
		}
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		receiveMessageListener = listener;
	}

	public static void setOnReceivePushMessageListener(RongIMClient.OnReceivePushMessageListener listener) {
		receivePushMessageListener = listener;
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		// isCacheUserInfo is ignored here; in the SDK it decides whether the info the provider
		// returns is cached.
		userInfoProvider = provider;
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		userInfoCache.put(userInfo.getUserId(), userInfo);
	}

	/** Opens the private conversation through the app's rong://<package>/conversation/private filter. */
	public void startPrivateChat(Context context, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon()
				.appendPath("conversation").appendPath("private")
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
