package cool.taomu.software.fig.rpc;

import static cool.taomu.software.fig.FigTestBroker.client;
import static cool.taomu.software.fig.FigTestBroker.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cool.taomu.software.fig.FigTestBroker;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.impl.IRpcPublish;
import cool.taomu.software.fig.utils.RuntimeStateUtils;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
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
		retains.put("peer", new HashSet<MessageEntity>());
		retains.get("peer").add(message("shared/remote", "remote", true));
		Files.write(new File(FigTestBroker.DIR, "cache/RETAIN").toPath(), SerializationUtils.serialize(retains));
		rpc.refreshRetain();

		MqttClient subscriber = client("refresh-sub", true);
		BlockingQueue<String> received = received(subscriber);
		subscriber.subscribe("shared/#", 1);
		assertEquals("shared/remote remote", received.poll(5, TimeUnit.SECONDS));
		subscriber.disconnect();
	}

	@Test
	public void runtimeStateHasTheJvmFigures() {
		RuntimeStateUtils.RuntimeState state = rpc.getRuntimeState();
		assertEquals(Runtime.getRuntime().availableProcessors(), state.getAvailableProcessors());
		assertTrue(state.getFreeMemory() > 0 && state.getTotalMemory() > 0 && state.getMaxMemory() > 0);
	}
}
