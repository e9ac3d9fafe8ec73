/* Stand-in for the IM SDK's received message (io.rong.imlib.model.Message): whom it is from and its text. */
package io.rong.imlib.model;

public class Message {
	private final String targetId;
	private final String content;

	public Message(String targetId, String content) {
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
