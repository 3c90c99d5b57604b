/*
 * Runs MQTT scenarios against one broker that startBroker launches once for the class, with
 * anonymous connections allowed. Most tests drive Paho clients, while a few write raw MQTT bytes
 * on a socket to check packet headers the client library hides. Each test uses client ids of its
 * own so sessions do not collide, and received queues collect "topic payload" strings that timed
 * polls check.
 */
package cool.taomu.software.fig.mqtt.broker;

import static cool.taomu.software.fig.FigTestBroker.client;
import static cool.taomu.software.fig.FigTestBroker.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cool.taomu.software.fig.FigTestBroker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQTTBrokerTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		// The line goes into the mqtt section of the written fig.yml, so Paho clients connect
		// without a username or password.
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
		// subscribeWithResponse exposes the granted QoS from the SUBACK; the broker must grant the
		// requested QoS 1 for home/+.
		assertEquals(1, subscriber.subscribeWithResponse(new String[] { "home/+" }, new int[] { 1 }).getGrantedQos()[0]);
		subscriber.subscribe("garden/#", 1);
		MqttClient publisher = client("wild-pub", true);
		// home/kitchen matches home/+ because + stands for exactly one level; the later
		// garden/shed/door matches garden/# because # covers any number of levels.
		publisher.publish("home/kitchen", "at most once".getBytes(), 0, false);
		assertEquals("home/kitchen at most once", received.poll(5, TimeUnit.SECONDS));
		// returns only once the broker's PUBACK has come
		publisher.publish("garden/shed/door", "at least once".getBytes(), 1, false);
		assertEquals("garden/shed/door at least once", received.poll(5, TimeUnit.SECONDS));
		publisher.disconnect();
		subscriber.disconnect();
	}

	@Test
	public void filtersMatchWholeTopicsAndMayStartWithAWildcard() throws Exception {
		// Each filter gets its own subscriber, so index s into filters, receivedBy, subscribers
		// and expected refers to the same client.
		String[] filters = { "kitchen/lamp", "+/door", "#", "home/+/lamp" };
		List<BlockingQueue<String>> receivedBy = new ArrayList<BlockingQueue<String>>();
		List<MqttClient> subscribers = new ArrayList<MqttClient>();
		for (String filter : filters) {
			MqttClient subscriber = client("filter-sub-" + subscribers.size(), true);
			receivedBy.add(received(subscriber));
			subscriber.subscribe(filter, 1);
			subscribers.add(subscriber);
		}
		MqttClient publisher = client("filter-pub", true);
		for (String topic : new String[] { "home/kitchen/lamp", "kitchen/lamp", "garage/door" }) {
			publisher.publish(topic, "x".getBytes(), 1, false);
		}
		// Worked case: home/kitchen/lamp has three levels, so kitchen/lamp and +/door miss it
		// while # and home/+/lamp match; garage/door matches only +/door and #.
		String[][] expected = { { "kitchen/lamp x" }, { "garage/door x" },
				{ "home/kitchen/lamp x", "kitchen/lamp x", "garage/door x" }, { "home/kitchen/lamp x" } };
		for (int s = 0; s < filters.length; s++) {
			Set<String> delivered = new HashSet<String>();
			// Waits 2 s for the first message, then keeps taking more until 1 s passes with none,
			// so extra deliveries also end up in the set.
			for (String message = receivedBy.get(s).poll(2, TimeUnit.SECONDS); message != null; message = receivedBy.get(s).poll(1, TimeUnit.SECONDS)) {
				delivered.add(message);
			}
			// Sets make the check independent of order; the filter is the failure message.
			assertEquals(filters[s], new HashSet<String>(Arrays.asList(expected[s])), delivered);
			subscribers.get(s).disconnect();
		}
		publisher.disconnect();
	}

	@Test
	public void filterTheBrokerCannotServeIsRefusedInTheSuback() throws Exception {
		MqttClient subscriber = client("refused-sub", true);
		try {
			// Paho reports a failure code in the SUBACK as REASON_CODE_SUBSCRIBE_FAILED, so the
			// broker must refuse a filter that begins with '/' and not grant it.
			subscriber.subscribe("/home", 1);
			fail("a filter starting with '/' was granted");
		} catch (MqttException e) {
			assertEquals(MqttException.REASON_CODE_SUBSCRIBE_FAILED, e.getReasonCode());
		}
		subscriber.disconnect();
	}

	@Test
	public void sessionIsPresentOnlyWhenTheBrokerHeldOne() throws Exception {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(false);
		// Fixed client id with cleanSession false: the first connect finds no stored session, and
		// the second finds the one the first left behind.
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + FigTestBroker.MQTT_PORT, "present", new MemoryPersistence());
		assertFalse(client.connectWithResult(options).getSessionPresent());
		client.disconnect();
		assertTrue(client.connectWithResult(options).getSessionPresent());
		client.disconnect();
	}

	@Test
	public void qos2PublishIsRelayedAndCompletes() throws Exception {
		MqttClient subscriber = client("qos2-sub", true);
		BlockingQueue<String> received = received(subscriber);
		subscriber.subscribe("exact/+", 2);
		MqttClient publisher = client("qos2-pub", true);
		// the publisher's and the subscriber's packet ids differ from the second message on
		for (int i = 1; i <= 3; i++) {
			// A synchronous QoS 2 publish blocks until the flow completes, so each message's flow
			// ends before the next begins.
			publisher.publish("exact/once", ("exactly once " + i).getBytes(), 2, false);
			assertEquals("exact/once exactly once " + i, received.poll(5, TimeUnit.SECONDS));
		}
		publisher.disconnect();
		subscriber.disconnect();
	}

	@Test
	public void qos2MessagesInFlightTogetherAreEachDeliveredOnce() throws Exception {
		MqttClient subscriber = client("inflight-sub", true);
		BlockingQueue<String> received = received(subscriber);
		subscriber.subscribe("inflight/+", 2);
		MqttClient publisher = client("inflight-pub", true);
		// MqttTopic.publish does not wait for the PUBCOMP, so the three flows overlap
		List<MqttDeliveryToken> tokens = new ArrayList<MqttDeliveryToken>();
		for (int i = 1; i <= 3; i++) {
			tokens.add(publisher.getTopic("inflight/t").publish(("m" + i).getBytes(), 2, false));
		}
		for (MqttDeliveryToken token : tokens) {
			// Returns once the publisher's flow has completed, or throws after 5 s.
			token.waitForCompletion(5000);
		}
		Set<String> delivered = new HashSet<String>();
		for (int i = 1; i <= 3; i++) {
			delivered.add(received.poll(5, TimeUnit.SECONDS));
		}
		assertEquals(new HashSet<String>(Arrays.asList("inflight/t m1", "inflight/t m2", "inflight/t m3")), delivered);
		// A fourth message within a second would mean one of the overlapping flows was delivered
		// twice.
		assertNull(received.poll(1, TimeUnit.SECONDS));
		publisher.disconnect();
		subscriber.disconnect();
	}

	@Test
	public void pubrelToSubscriberHasTheQoS1Flags() throws Exception {
		// A raw socket lets the test see the exact header byte of the PUBREL the broker sends,
		// which Paho does not expose.
		try (Socket socket = new Socket(FigTestBroker.IP, FigTestBroker.MQTT_PORT)) {
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			// CONNECT as "relsub", then SUBSCRIBE (packet id 1) to "rel/t" at QoS 2
			out.write(new byte[] { 0x10, 18, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 6, 'r', 'e', 'l', 's', 'u', 'b' });
			// 0x20 is the CONNACK packet type.
			assertEquals(0x20, readPacket(in)[0]);
			out.write(new byte[] { (byte) 0x82, 10, 0, 1, 0, 5, 'r', 'e', 'l', '/', 't', 2 });
			// The cast is needed because readPacket returns a byte: 0x90 as an int literal is 144,
			// which no byte equals, while as a byte it is -112.
			assertEquals((byte) 0x90, readPacket(in)[0]);
			MqttClient publisher = client("rel-pub", true);
			MqttDeliveryToken token = publisher.getTopic("rel/t").publish("x".getBytes(), 2, false);
			byte[] publish = readPacket(in);
			// 0x34 is a PUBLISH at QoS 2 with no DUP or retain flag, so the broker forwards the
			// message at the granted QoS 2.
			assertEquals(0x34, publish[0]);
			// after the topic (2 + 5 bytes) comes the packet id
			out.write(new byte[] { 0x50, 2, publish[8], publish[9] });
			// The broker must answer with a PUBREL for the same id whose header byte is 0x62,
			// carrying the fixed flag bits 0010 that PUBREL requires, the same bits a QoS 1 packet
			// carries.
			assertArrayEquals(new byte[] { 0x62, publish[8], publish[9] }, readPacket(in));
			out.write(new byte[] { 0x70, 2, publish[8], publish[9] });
			// Completes only when the broker has also finished its own QoS 2 flow with the
			// publisher.
			token.waitForCompletion(5000);
			publisher.disconnect();
		}
	}

	/**
	 * @return the first byte of a packet shorter than 128 bytes, then its body
	 */
	private static byte[] readPacket(DataInputStream in) throws IOException {
		// Example: the bytes 0x90, 3, 0, 1, 2 give the 4-byte array 0x90, 0, 1, 2; the length byte
		// is read but not stored.
		byte first = in.readByte();
		// Reading a single length byte is valid only below 128, where MQTT's variable-length
		// encoding needs one byte.
		byte[] packet = new byte[in.readUnsignedByte() + 1];
		packet[0] = first;
		in.readFully(packet, 1, packet.length - 1);
		return packet;
	}

	@Test
	public void qos2FlowsOfTwoPairsAtOnceStayApart() throws Exception {
		String[] pairs = { "x", "y" };
		List<BlockingQueue<String>> receivedBy = new ArrayList<BlockingQueue<String>>();
		List<MqttClient> publishers = new ArrayList<MqttClient>();
		for (String pair : pairs) {
			MqttClient subscriber = client("pair-sub-" + pair, true);
			receivedBy.add(received(subscriber));
			// Each pair has its own topic and subscriber, so a packet id mixed up between
			// concurrent flows shows up as a missing, extra or misplaced message.
			subscriber.subscribe("pairs/" + pair, 2);
			publishers.add(client("pair-pub-" + pair, true));
		}
		ExecutorService executor = Executors.newFixedThreadPool(pairs.length);
		List<Future<?>> publishes = new ArrayList<Future<?>>();
		for (int p = 0; p < pairs.length; p++) {
			MqttClient publisher = publishers.get(p);
			String topic = "pairs/" + pairs[p];
			// Each thread publishes five QoS 2 messages in sequence and then disconnects, while
			// the other thread does the same against the broker.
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
			// get rethrows a failed publish wrapped in an ExecutionException and gives up after 60
			// s.
			publish.get(60, TimeUnit.SECONDS);
		}
		for (int p = 0; p < pairs.length; p++) {
			for (int i = 1; i <= 5; i++) {
				// Order within each topic must be kept: m1 through m5 in turn.
				assertEquals("pairs/" + pairs[p] + " m" + i, receivedBy.get(p).poll(5, TimeUnit.SECONDS));
			}
			assertNull(receivedBy.get(p).poll(1, TimeUnit.SECONDS));
		}
		executor.shutdown();
	}

	@Test
	public void retainedMessageReachesLaterSubscriberUntilCleared() throws Exception {
		MqttClient publisher = client("retain-pub", true);
		// The retain flag makes the broker keep "on" for later subscribers of retained/lamp.
		publisher.publish("retained/lamp", "on".getBytes(), 1, true);
		MqttClient first = client("retain-sub1", true);
		BlockingQueue<String> firstReceived = received(first);
		first.subscribe("retained/+", 1);
		assertEquals("retained/lamp on", firstReceived.poll(5, TimeUnit.SECONDS));
		// another client's subscription does not send the retained message again
		MqttClient other = client("retain-other", true);
		other.subscribe("elsewhere/+", 1);
		assertNull(firstReceived.poll(1, TimeUnit.SECONDS));
		other.disconnect();
		first.disconnect();

		// An empty retained payload removes the stored message, so second must receive nothing.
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
		// Disconnect handling does not finish inside the client's call, so the loop polls the
		// cache up to 50 times, 100 ms apart, about 5 s, until the clean session is gone.
		for (int i = 0; i < 50 && cache.loadSession("bye-clean") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(cache.loadSession("bye-clean"));
		// The session of a client that connected with cleanSession false must outlive its
		// disconnect.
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
			// CONNACK with session-present 0 and return code 0, which means accepted.
			assertArrayEquals(new byte[] { 0x20, 2, 0, 0 }, connack);
			// 0xE0 followed by length 0 is a DISCONNECT.
			socket.getOutputStream().write(new byte[] { (byte) 0xE0, 0 });
			// read returns -1 at end of stream, which shows the broker has closed the connection.
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
