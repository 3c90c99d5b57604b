package cool.taomu.software.fig.mqtt.broker;

import static cool.taomu.software.fig.FigTestBroker.client;
import static cool.taomu.software.fig.FigTestBroker.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cool.taomu.software.fig.FigTestBroker;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQTTBrokerTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		FigTestBroker.start("  anonymous: true\n");
	}

	@Test
	public void connectIsAcceptedWhenAnonymous() throws Exception {
		MqttClient client = client("connect", true);
		assertTrue(client.isConnected());
		client.disconnect();
	}

	@Test
	public void subscriberOfWildcardGetsMessageUnderItsOwnTopic() throws Exception {
		MqttClient subscriber = client("wild-sub", true);
		BlockingQueue<String> received = received(subscriber);
		assertEquals(1, subscriber.subscribeWithResponse(new String[] { "home/+" }, new int[] { 1 }).getGrantedQos()[0]);
		subscriber.subscribe("garden/#", 1);
		MqttClient publisher = client("wild-pub", true);
		publisher.publish("home/kitchen", "at most once".getBytes(), 0, false);
		assertEquals("home/kitchen at most once", received.poll(5, TimeUnit.SECONDS));
		// returns only once the broker's PUBACK has come
		publisher.publish("garden/shed/door", "at least once".getBytes(), 1, false);
		assertEquals("garden/shed/door at least once", received.poll(5, TimeUnit.SECONDS));
		publisher.disconnect();
		subscriber.disconnect();
	}

	@Test
	public void qos2PublishIsRelayedAndCompletes() throws Exception {
		MqttClient subscriber = client("qos2-sub", true);
		BlockingQueue<String> received = received(subscriber);
		subscriber.subscribe("exact/+", 2);
		MqttClient publisher = client("qos2-pub", true);
		// the publisher's and the subscriber's packet ids differ from the second message on
		for (int i = 1; i <= 3; i++) {
			publisher.publish("exact/once", ("exactly once " + i).getBytes(), 2, false);
			assertEquals("exact/once exactly once " + i, received.poll(5, TimeUnit.SECONDS));
		}
		publisher.disconnect();
		subscriber.disconnect();
	}

	@Test
	public void qos2FlowsOfTwoPairsAtOnceStayApart() throws Exception {
		String[] pairs = { "x", "y" };
		List<BlockingQueue<String>> receivedBy = new ArrayList<BlockingQueue<String>>();
		List<MqttClient> publishers = new ArrayList<MqttClient>();
		for (String pair : pairs) {
			MqttClient subscriber = client("pair-sub-" + pair, true);
			receivedBy.add(received(subscriber));
			subscriber.subscribe("pairs/" + pair, 2);
			publishers.add(client("pair-pub-" + pair, true));
		}
		ExecutorService executor = Executors.newFixedThreadPool(pairs.length);
		List<Future<?>> publishes = new ArrayList<Future<?>>();
		for (int p = 0; p < pairs.length; p++) {
			MqttClient publisher = publishers.get(p);
			String topic = "pairs/" + pairs[p];
			publishes.add(executor.submit(() -> {
				for (int i = 1; i <= 5; i++) {
					publisher.publish(topic, ("m" + i).getBytes(), 2, false);
				}
				publisher.disconnect();
				return null;
			}));
		}
		// a publish without its PUBCOMP times out and fails its thread
		for (Future<?> publish : publishes) {
			publish.get(60, TimeUnit.SECONDS);
		}
		for (int p = 0; p < pairs.length; p++) {
			for (int i = 1; i <= 5; i++) {
				assertEquals("pairs/" + pairs[p] + " m" + i, receivedBy.get(p).poll(5, TimeUnit.SECONDS));
			}
			assertNull(receivedBy.get(p).poll(1, TimeUnit.SECONDS));
		}
		executor.shutdown();
	}

	@Test
	public void retainedMessageReachesLaterSubscriberUntilCleared() throws Exception {
		MqttClient publisher = client("retain-pub", true);
		publisher.publish("retained/lamp", "on".getBytes(), 1, true);
		MqttClient first = client("retain-sub1", true);
		BlockingQueue<String> firstReceived = received(first);
		first.subscribe("retained/+", 1);
		assertEquals("retained/lamp on", firstReceived.poll(5, TimeUnit.SECONDS));
		first.disconnect();

		publisher.publish("retained/lamp", new byte[0], 1, true);
		MqttClient second = client("retain-sub2", true);
		BlockingQueue<String> secondReceived = received(second);
		second.subscribe("retained/+", 1);
		assertNull(secondReceived.poll(1, TimeUnit.SECONDS));
		second.disconnect();
		publisher.disconnect();
	}

	@Test
	public void pingKeepsShortKeepAliveConnectionOpen() throws Exception {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setKeepAliveInterval(1);
		MqttClient client = FigTestBroker.connect("tcp://127.0.0.1:" + FigTestBroker.MQTT_PORT, "ping", options);
		// without a PINGRESP in time, Paho drops the connection
		Thread.sleep(3500);
		assertTrue(client.isConnected());
		client.disconnect();
	}

	@Test
	public void disconnectDropsSubscriptionsAndCleanSession() throws Exception {
		MQTTCache cache = MQTTCache.getInstance();
		MqttClient clean = client("bye-clean", true);
		clean.subscribe("bye/+", 1);
		clean.disconnect();
		MqttClient kept = client("bye-kept", false);
		kept.disconnect();
		for (int i = 0; i < 50 && cache.loadSession("bye-clean") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(cache.loadSession("bye-clean"));
		assertNotNull(cache.loadSession("bye-kept"));

		// the same client id connects again without subscribing: nothing may reach it
		MqttClient again = client("bye-clean", true);
		BlockingQueue<String> received = received(again);
		MqttClient publisher = client("bye-pub", true);
		publisher.publish("bye/now", "gone".getBytes(), 1, false);
		assertNull(received.poll(1, TimeUnit.SECONDS));
		publisher.disconnect();
		again.disconnect();
	}

	@Test
	public void brokerClosesConnectionOnDisconnect() throws Exception {
		try (Socket socket = new Socket(FigTestBroker.IP, FigTestBroker.MQTT_PORT)) {
			socket.setSoTimeout(5000);
			// CONNECT, MQTT 3.1.1, clean session, keep-alive 60 s, client id "raw"
			socket.getOutputStream().write(new byte[] { 0x10, 15, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 3, 'r', 'a', 'w' });
			byte[] connack = new byte[4];
			new DataInputStream(socket.getInputStream()).readFully(connack);
			assertArrayEquals(new byte[] { 0x20, 2, 0, 0 }, connack);
			socket.getOutputStream().write(new byte[] { (byte) 0xE0, 0 });
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
