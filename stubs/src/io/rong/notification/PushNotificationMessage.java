/* Stand-in for the IM SDK's push message (io.rong.notification.PushNotificationMessage): its conversation and text. */
package io.rong.notification;

public class PushNotificationMessage {
	private final String targetId;
	private final String content;

	public PushNotificationMessage(String targetId, String content) {
		this.targetId = targetId;
		this.content = content;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getContent() {
		return content;
	}
}
