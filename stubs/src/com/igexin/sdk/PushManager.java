/*
 * Stand-in for the push SDK's manager (com.igexin.sdk.PushManager), which is not served by any
 * registry here and talks to the vendor's push servers. It records the feedback the app sends.
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
	private static final PushManager instance = new PushManager();
	/** "taskId/messageId/actionId" of each feedback sent. */
	public final List<String> feedback = new ArrayList<String>();

	public static PushManager getInstance() {
		return instance;
	}

	/**
	 * Always true here; the SDK sends this feedback to its server.
	 */
	public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
		feedback.add(taskId + "/" + messageId + "/" + actionId);
		return true;
	}
}
