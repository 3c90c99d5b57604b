/*
 * Carries the message id of an unsubscribe reply; the boxed Integer is stored as given, may be
 * null, and is the only value toString prints.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class UnSubAckEntity {
	
	private Integer messageId;

	public UnSubAckEntity(Integer messageId) {
		super();
		this.messageId = messageId;
	}

	@Pure
	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("messageId", messageId);
		return b.toString();
	}
}
