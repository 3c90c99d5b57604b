/*
 * Holds a client's will settings: client id, retain flag, QoS, topic, a will flag and payload
 * bytes. No constructor takes values, so an instance starts with both flags false and every
 * reference field null until the setters run; toString prints all six fields.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class WillEntity {

	private String clientId;

	private boolean retain;

	private MqttQoS qos;

	private String topic;

	private boolean will;

	private byte[] payload;

	@Pure
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Pure
	public boolean isRetain() {
		return retain;
	}

	public void setRetain(boolean retain) {
		this.retain = retain;
	}

	@Pure
	public MqttQoS getQos() {
		return qos;
	}

	public void setQos(MqttQoS qos) {
		this.qos = qos;
	}

	@Pure
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	@Pure
	public boolean isWill() {
		return will;
	}

	public void setWill(boolean will) {
		this.will = will;
	}

	@Pure
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * The array is kept by reference, not copied, so changes to it after this call also change the
	 * stored payload.
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("clientId", clientId);
		b.add("retain", retain);
		b.add("qos", qos);
		b.add("topic", topic);
		b.add("will", will);
		b.add("payload", payload);
		return b.toString();
	}
}
