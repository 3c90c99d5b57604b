/*
 * Exercises the broker's RPC port from a client's side. startBroker starts one anonymous broker
 * and builds an IRpcPublish proxy that all tests share. Through it, tests inject a message as a
 * peer node would, make the broker reload retained messages from the cache/RETAIN file, and read
 * JVM figures. Other tests check that retained changes reach that file, that overloads are
 * dispatched by their parameters, that a class without the Rpc annotation is not invoked, and that
 * an oversized frame closes the socket. The broker's retained state is shared, so each test keeps
 * to its own topic prefix.
 */
package cool.taomu.software.fig.rpc;

import static cool.taomu.software.fig.FigTestBroker.client;
import static cool.taomu.software.fig.FigTestBroker.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cool.taomu.software.fig.FigTestBroker;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.impl.IRpcPublish;
import cool.taomu.software.fig.rpc.annotation.Rpc;
import cool.taomu.software.fig.rpc.inter.IRpc;
import cool.taomu.software.fig.utils.RuntimeStateUtils;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.BeforeClass;
import org.junit.Test;

public class RpcPublishTest {
	private static IRpcPublish rpc;

	@BeforeClass
	public static void startBroker() throws Exception {
		FigTestBroker.start("  anonymous: true\n");
		rpc = RpcProxy.getInstance(FigTestBroker.IP, FigTestBroker.RPC_PORT, IRpcPublish.class);
	}

	/**
	 * Builds a QoS 1 message that appears to come from a node called peer. The retain flag is set
	 * by the caller.
	 */
	private static MessageEntity message(String topic, String payload, boolean retain) {
		MessageEntity msg = new MessageEntity();
		msg.setSenderId("peer");
		msg.setTopic(topic);
		msg.setQos(MqttQoS.AT_LEAST_ONCE);
		msg.setPayload(payload.getBytes());
		msg.setRetain(retain);
		return msg;
	}

	@Test
	public void publishReachesSubscriberOfThisBroker() throws Exception {
		MqttClient subscriber = client("rpc-sub", true);
		BlockingQueue<String> received = received(subscriber);
		subscriber.subscribe("peer/+", 1);
		// Injecting through RPC must deliver to this broker's local subscribers, just as a message
		// arriving from another node would.
		rpc.publish(message("peer/news", "from a peer", false));
		assertEquals("peer/news from a peer", received.poll(5, TimeUnit.SECONDS));
		subscriber.disconnect();
	}

	@Test
	public void refreshRetainReadsWhatAnotherNodeWrote() throws Exception {
		MqttClient publisher = client("refresh-pub", true);
		publisher.publish("shared/local", "local".getBytes(), 1, true);
		publisher.disconnect();

		// another node stores its retained messages in the shared cache directory
		HashMap<String, Set<MessageEntity>> retains = new HashMap<String, Set<MessageEntity>>();
		// The map is keyed by node id, and each value is the set of retained messages that node
		// holds.
		retains.put("peer", new HashSet<MessageEntity>());
		retains.get("peer").add(message("shared/remote", "remote", true));
		// Files.write truncates by default, so the file ends up holding only this map.
		Files.write(new File(FigTestBroker.DIR, "cache/RETAIN").toPath(), SerializationUtils.serialize(retains));
		// After the reload, a new subscriber must receive the remote node's retained message.
		rpc.refreshRetain();

		MqttClient subscriber = client("refresh-sub", true);
		BlockingQueue<String> received = received(subscriber);
		subscriber.subscribe("shared/#", 1);
		assertEquals("shared/remote remote", received.poll(5, TimeUnit.SECONDS));
		subscriber.disconnect();
	}

	@Test
	public void everyRetainedChangeReachesTheCacheFile() throws Exception {
		MqttClient publisher = client("file-pub", true);
		publisher.publish("file/a", "one".getBytes(), 1, true);
		assertRetained("file/a one");
		publisher.publish("file/b", "two".getBytes(), 1, true);
		assertRetained("file/a one", "file/b two");
		// In MQTT, a retained publish with an empty payload removes the retained message for that
		// topic.
		publisher.publish("file/a", new byte[0], 1, true);
		assertRetained();
		publisher.disconnect();
	}

	/**
	 * A later subscriber of this broker and the RETAIN file, which peers and a restarted broker
	 * read, both hold the expected retained messages under file/.
	 */
	@SuppressWarnings("unchecked")
	private static void assertRetained(String... expected) throws Exception {
		// The same client id is reused on every call, which works because each subscriber
		// disconnects before the method returns.
		MqttClient subscriber = client("file-sub", true);
		BlockingQueue<String> received = received(subscriber);
		subscriber.subscribe("file/#", 1);
		Set<String> delivered = new HashSet<String>();
		// Retained messages have no end marker, so the loop drains until a full second passes with
		// nothing new. Each call therefore takes at least one second.
		for (String message = received.poll(1, TimeUnit.SECONDS); message != null; message = received.poll(1, TimeUnit.SECONDS)) {
			delivered.add(message);
		}
		subscriber.disconnect();
		// The comparison is between sets, so delivery order does not matter. An empty expected
		// list means nothing may be retained under file/.
		assertEquals(new HashSet<String>(Arrays.asList(expected)), delivered);

		Set<String> inFile = new HashSet<String>();
		HashMap<String, Set<MessageEntity>> retains = (HashMap<String, Set<MessageEntity>>) SerializationUtils
				.deserialize(Files.readAllBytes(new File(FigTestBroker.DIR, "cache/RETAIN").toPath()));
		// Entries from every node in the file are merged. Only file/ topics are kept, since other
		// tests leave retained messages on other topics.
		retains.values().forEach(messages -> messages.stream().filter(msg -> msg.getTopic().startsWith("file/"))
				.forEach(msg -> inFile.add(msg.getTopic() + " " + new String(msg.getPayload()))));
		assertEquals(delivered, inFile);
	}

	@Test
	public void runtimeStateHasTheJvmFigures() {
		RuntimeStateUtils.RuntimeState state = rpc.getRuntimeState();
		// The processor count is stable and can be compared exactly. The memory figures change
		// between calls, so they are only checked to be positive.
		assertEquals(Runtime.getRuntime().availableProcessors(), state.getAvailableProcessors());
		assertTrue(state.getFreeMemory() > 0 && state.getTotalMemory() > 0 && state.getMaxMemory() > 0);
	}

	/**
	 * The annotation names Echo as the class behind this interface.
	 */
	@Rpc(Echo.class)
	public interface IEcho extends IRpc {
		String echo(String text);

		String echo(String text, int times);
	}

	public static class Echo implements IEcho {
		@Override
		public String echo(String text) {
			return text;
		}

		@Override
		public String echo(String text, int times) {
			return StringUtils.repeat(text, times);
		}
	}

	@Test
	public void eachOverloadIsCalledWithItsOwnParameters() {
		IEcho echo = RpcProxy.getInstance(FigTestBroker.IP, FigTestBroker.RPC_PORT, IEcho.class);
		assertEquals("ab", echo.echo("ab"));
		// With a count of 3, StringUtils.repeat returns the text three times. This shows the
		// server picked the two-parameter overload, not the one-argument one.
		assertEquals("ababab", echo.echo("ab", 3));
	}

	@Test
	public void aClassThatIsNoRpcServiceIsNotCalled() {
		RpcClient client = new RpcClient();
		client.setIp(FigTestBroker.IP);
		client.setPort(FigTestBroker.RPC_PORT);
		// A Vector is used because the result callback may run on a different thread from the
		// test.
		List<Object> results = new Vector<Object>();
		client.init(result -> results.add(result.getResult()));
		// ArrayList carries no Rpc annotation, so the server must return no result for this call.
		client.send(ArrayList.class, "size", null);
		assertEquals(Arrays.asList(), results);
	}

	@Test
	public void frameLongerThanTheLimitClosesTheConnection() throws Exception {
		try (Socket socket = new Socket(FigTestBroker.IP, FigTestBroker.RPC_PORT)) {
			socket.setSoTimeout(5000);
			// ByteBuffer is big-endian by default, so this sends a 4-byte length prefix one above
			// MAX_FRAME_LENGTH, with no body.
			socket.getOutputStream().write(ByteBuffer.allocate(4).putInt(RpcServer.MAX_FRAME_LENGTH + 1).array());
			// read returns -1 when the server closes the connection. The five-second socket
			// timeout turns a hang into a SocketTimeoutException.
			assertEquals(-1, socket.getInputStream().read());
		}
	}
}
