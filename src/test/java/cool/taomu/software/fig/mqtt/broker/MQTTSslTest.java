package cool.taomu.software.fig.mqtt.broker;

import static org.junit.Assert.assertEquals;

import cool.taomu.software.fig.FigTestBroker;
import cool.taomu.software.fig.mqtt.client.paho.MQTTSubscriber;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQTTSslTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		FigTestBroker.DIR.mkdirs();
		File keyStore = new File(FigTestBroker.DIR, "fig.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "fig", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname",
				"CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
				keyStore.getPath(), "-storepass", "123456", "-keypass", "123456").inheritIO().start();
		// A non-zero exit code fails setup here, before the broker tries to load a store that was
		// never written.
		assertEquals(0, keytool.waitFor());
		// These JSSE properties are read when the default SSL context is first created, so they
		// must be set before any TLS connection is made.
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "123456");
		FigTestBroker.start("  anonymous: true\n  useSsl: true\n  keyStore: " + keyStore.getPath()
				+ "\n  keyStorePassword: \"123456\"\n");
	}

	@Test
	public void sslSubscriberReceivesMessagePublishedOverTls() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		new MQTTSubscriber("admin", "123456", 10, 20, "tls-sub", FigTestBroker.IP, FigTestBroker.MQTT_PORT,
				MqttQoS.AT_LEAST_ONCE, "secure/+", true, true, FigTestBroker.callback(received)).subscriber();
		MqttClient publisher = FigTestBroker.connect("ssl://127.0.0.1:" + FigTestBroker.MQTT_PORT, "tls-pub",
				new MqttConnectOptions());
		publisher.publish("secure/door", "locked".getBytes(), 1, false);
		// Each entry in the queue is the topic and the payload joined by a space. poll returns
		// null after five seconds, which fails the assertion instead of hanging.
		assertEquals("secure/door locked", received.poll(5, TimeUnit.SECONDS));
		publisher.disconnect();
	}
}
