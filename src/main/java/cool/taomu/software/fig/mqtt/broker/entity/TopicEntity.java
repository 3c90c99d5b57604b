/*
 * Pairs a topic filter with a QoS and optionally the subscribing client's id; MQTTSubAck reads qos
 * from these to build its list of granted values.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * A topic filter a client subscribed to, with the QoS it asked for.
 */
@Accessors
@ToString
public class TopicEntity {

	private String name;

	/**
	 * Kept as an int; MQTTSubAck copies it unchanged into the SUBACK payload.
	 */
	private int qos;

	/**
	 * Not set by the constructor, so it stays null until setClientId.
	 */
	private String clientId;

	public TopicEntity(String name, int qos) {
		super();
		this.name = name;
		this.qos = qos;
	}

	@Pure
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Pure
	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	@Pure
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("name", name);
		b.add("qos", qos);
		b.add("clientId", clientId);
		return b.toString();
	}
}
