/*
 * Carries the fields MQTTPublish needs; every one is set once in the constructor and there are no
 * setters.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * What an outgoing PUBLISH carries.
 */
@Accessors
@ToString
public class PublishEntity {

	private MqttQoS qos;

	private String topicName;

	/**
	 * Packet id of the PUBLISH; MQTTPublish passes it to the variable header at every QoS.
	 */
	private int messageId;

	/**
	 * Kept as given, not copied; MQTTPublish wraps this same array, so changing it after
	 * construction changes what is sent.
	 */
	private byte[] payload;

	/**
	 * Sets the DUP flag of the fixed header.
	 */
	private boolean dup;

	public PublishEntity(MqttQoS qos, String topicName, int messageId, byte[] payload, boolean dup) {
		super();
		this.qos = qos;
		this.topicName = topicName;
		this.messageId = messageId;
		this.payload = payload;
		this.dup = dup;
	}

	@Pure
	public MqttQoS getQos() {
		return qos;
	}

	@Pure
	public String getTopicName() {
		return topicName;
	}

	@Pure
	public int getMessageId() {
		return messageId;
	}

	@Pure
	public byte[] getPayload() {
		return payload;
	}

	@Pure
	public boolean isDup() {
		return dup;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("qos", qos);
		b.add("topicName", topicName);
		b.add("messageId", messageId);
		b.add("payload", payload);
		b.add("dup", dup);
		return b.toString();
	}
}
