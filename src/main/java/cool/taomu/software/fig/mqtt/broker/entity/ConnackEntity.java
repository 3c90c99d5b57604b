/*
 * Carries the two values of a connect reply: the MqttConnectReturnCode of a connect request and
 * whether a session already exists for the client. It is a mutable holder with a constructor,
 * getters, setters and a toString that prints both fields.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class ConnackEntity {
	/**
	 * Status of a connect request.
	 */
	private MqttConnectReturnCode code;
	/**
	 * If true, a session already exists for this client.
	 */
	private boolean sessionPresent;

	/**
	 * Both values are stored as given; code may be null, since nothing here checks it.
	 */
	public ConnackEntity(MqttConnectReturnCode code, boolean sessionPresent) {
		super();
		this.code = code;
		this.sessionPresent = sessionPresent;
	}

	@Pure
	public MqttConnectReturnCode getCode() {
		return code;
	}

	public void setCode(MqttConnectReturnCode code) {
		this.code = code;
	}

	@Pure
	public boolean isSessionPresent() {
		return sessionPresent;
	}

	public void setSessionPresent(boolean sessionPresent) {
		this.sessionPresent = sessionPresent;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("code", code);
		b.add("sessionPresent", sessionPresent);
		return b.toString();
	}

}
