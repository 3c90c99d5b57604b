package cool.taomu.software.fig.mqtt.client.paho;

import cool.taomu.software.fig.crypto.Base64;
import cool.taomu.software.fig.mqtt.client.paho.entity.SenderEntity;
import cool.taomu.software.fig.mqtt.client.paho.inter.IMQTTSender;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTSender implements IMQTTSender {
	private final Logger LOG = LoggerFactory.getLogger(MQTTSender.class);

	@Override
	public void publish(SenderEntity sender) {
		LOG.info("mqtt sender info:" + sender.toString());

		try (MemoryPersistence memoryPersistence = new MemoryPersistence()) {
			MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
			mqttConnectOptions.setCleanSession(true);// 清除会话缓存
			mqttConnectOptions.setUserName(sender.getUsername());
			// A null password in the entity raises a NullPointerException here, before any
			// connection is attempted, and it reaches the caller through the catch below.
			mqttConnectOptions.setPassword(sender.getPassword().toCharArray());
			// Paho reads this as seconds; SenderEntity defaults it to 10.
			mqttConnectOptions.setConnectionTimeout(sender.getTimeout());
			mqttConnectOptions.setKeepAliveInterval(20);
			String broker = String.format("tcp://%s:%d", sender.getIp(), sender.getPort());
			final MqttClient mqttClient = new MqttClient(broker, sender.getClientId(), memoryPersistence);
			try {
				mqttClient.connect(mqttConnectOptions);
				// getBytes() uses the platform default charset, so non-ASCII text depends on the
				// JVM's encoding. If SenderEntity.message was given an ICrypto, this is a second
				// encoding layer over the crypto output.
				byte[] payload = new Base64(sender.getMessage().getBytes()).encode();
				MqttMessage mqttMessage = new MqttMessage(payload);
				// MqttQoS.value() maps AT_MOST_ONCE, AT_LEAST_ONCE and EXACTLY_ONCE to 0, 1 and 2,
				// the values Paho accepts.
				mqttMessage.setQos(sender.getQos().value());
				mqttMessage.setRetained(sender.isRetain());
				mqttClient.publish(sender.getTopic(), mqttMessage);
				LOG.debug("clientId: {} 发送成功", sender.getClientId());
			} finally {
				// also when connect or publish throws, so no connection or thread is left behind
				if (mqttClient.isConnected()) {
					mqttClient.disconnect();
				}
				mqttClient.close();
			}
		} catch (Exception e) {
			// A failure reaches the caller unwrapped, so a message that was not sent is not
			// taken for sent.
			throw Exceptions.sneakyThrow(e);
		}
	}

	/**
	 * Demo call. The ip is overridden to the local host, but the port still comes from the loaded
	 * configuration through the SenderEntity(String) constructor.
	 */
	public static void main(String[] args) {
		MQTTSender ms = new MQTTSender();
		ms.publish(new SenderEntity("topic1").retain(true).ip("127.0.0.1").message("Hello World").username("admin")
				.password("123456"));
	}
}
