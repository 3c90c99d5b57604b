/*
 * Abstract Paho callback: subclasses implement messageArrived, while a lost connection is retried
 * once with the client and options set on it.
 */
package cool.taomu.software.fig.mqtt.client.paho;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses handle messageArrived; a lost connection is connected again with the client and
 * options MQTTSubscriber hands over.
 */
@Accessors
public abstract class CallbackTemplate implements MqttCallback {
	private static final Logger LOG = LoggerFactory.getLogger(CallbackTemplate.class);

	/**
	 * Used by connectionLost to reconnect; it has to be set through setClient before the
	 * connection can drop.
	 */
	private MqttClient client;

	private MqttConnectOptions options;

	/**
	 * Tries to reconnect just once; a failure is only logged and the callback gives up.
	 */
	@Override
	public void connectionLost(Throwable cause) {
		LOG.info("连接断开，重新连接 : {}", cause.getMessage());
		try {
			client.connect(options);
		} catch (Exception e) {
			LOG.error("重新连接失败 : {}", e.getMessage());
		}
	}

	/**
	 * Receipts for outgoing messages are ignored.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	public void setClient(MqttClient client) {
		this.client = client;
	}

	public void setOptions(MqttConnectOptions options) {
		this.options = options;
	}
}
