/*
 * Tests the Paho client helpers against an anonymous broker. One test checks that a message sent
 * by MQTTSender reaches a subscriber built with MQTTSubscriber. The other checks how SenderEntity
 * turns text, crypto output and FigData into the message string it stores.
 */
package cool.taomu.software.fig.mqtt.client.paho;

import static org.junit.Assert.assertEquals;

import cool.taomu.software.fig.FigTestBroker;
import cool.taomu.software.fig.crypto.Base64;
import cool.taomu.software.fig.entity.FigData;
import cool.taomu.software.fig.mqtt.client.paho.entity.SenderEntity;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class MQTTClientTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		FigTestBroker.start("  anonymous: true\n");
	}

	@Test
	public void senderPublishReachesSubscriberCallback() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		new MQTTSubscriber("admin", "123456", 10, 20, "lib-sub", FigTestBroker.IP, FigTestBroker.MQTT_PORT,
				MqttQoS.AT_LEAST_ONCE, "lib/+", true, FigTestBroker.callback(received)).subscriber();
		// ip, port and credentials come from the configuration
		new MQTTSender().publish(new SenderEntity("lib/greeting").message("Hello World"));
		// The subscriber sees the payload in the encoded form the sender produced, not the plain
		// text passed to message. Only one delivery is awaited, with a five-second limit.
		assertEquals("lib/greeting SGVsbG8gV29ybGQ=", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void senderEntityStoresCryptoOutputAndDataAsJson() {
		assertEquals("SGVsbG8=", new SenderEntity("t").message("Hello", new Base64(new byte[0])).getMessage());
		FigData<String> data = new FigData<String>();
		data.setData("temperature");
		// addFigData stores the FigData serialized as a JSON object with its data field.
		assertEquals("{\"data\":\"temperature\"}", new SenderEntity("t").addFigData(data).getMessage());
	}
}
