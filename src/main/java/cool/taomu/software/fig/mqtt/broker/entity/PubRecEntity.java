/*
 * Carries the message id of a PUBREC reply together with an isDup flag; the constructor sets only
 * the id, so isDup stays false until setIsDup is called.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class PubRecEntity {
	private Integer messageId;

	private Boolean isDup = false;

	public PubRecEntity(Integer messageId) {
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

	@Pure
	public Boolean getIsDup() {
		return isDup;
	}

	/**
	 * isDup is a boxed Boolean, so null is accepted here and getIsDup then returns null.
	 */
	public void setIsDup(Boolean isDup) {
		this.isDup = isDup;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("messageId", messageId);
		b.add("isDup", isDup);
		return b.toString();
	}
}
