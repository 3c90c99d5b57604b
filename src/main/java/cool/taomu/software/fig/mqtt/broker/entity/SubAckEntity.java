/*
 * Carries a subscribe reply: the message id and a list of TopicEntity held under the name qos.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import java.util.List;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class SubAckEntity {
	private Integer messageId;

	private List<TopicEntity> qos;

	/**
	 * The list is stored by reference, so later changes the caller makes to it show up in this
	 * entity and in its toString.
	 */
	public SubAckEntity(Integer messageId, List<TopicEntity> qos) {
		super();
		this.messageId = messageId;
		this.qos = qos;
	}

	@Pure
	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	@Pure
	public List<TopicEntity> getQos() {
		return qos;
	}

	public void setQos(List<TopicEntity> qos) {
		this.qos = qos;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("messageId", messageId);
		b.add("qos", qos);
		return b.toString();
	}

}
