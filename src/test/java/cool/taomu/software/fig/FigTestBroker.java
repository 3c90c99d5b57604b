package cool.taomu.software.fig;

import cool.taomu.software.fig.configure.ConfigureManage;
import cool.taomu.software.fig.mqtt.broker.MQTTBroker;
import cool.taomu.software.fig.mqtt.client.paho.CallbackTemplate;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Writes a test configuration (ports of its own, a fresh cache directory) and starts the broker
 * on it. Surefire gives every test class a JVM of its own, so each class has its own broker.
 */
public class FigTestBroker {
	public static final String IP = "127.0.0.1";
	public static final int MQTT_PORT = 18830;
	public static final int RPC_PORT = 18831;
	public static final File DIR = new File("target/fig-test-" + System.nanoTime());

	/**
	 * @param mqtt  extra lines of the mqtt section
	 * @param other extra top level sections
	 */
	public static File writeConfig(String mqtt, String other) throws Exception {
		DIR.mkdirs();
		File config = new File(DIR, "fig.yml");
		String yaml = "mqtt:\n  ip: " + IP + "\n  port: " + MQTT_PORT + "\n  username: admin\n  password: \"123456\"\n"
				+ mqtt + "rpc:\n  ip: " + IP + "\n  port: " + RPC_PORT + "\n" + "cacheDir: " + new File(DIR, "cache")
				+ "\n" + other;
		Files.write(config.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
		ConfigureManage.configPath = config.getPath();
		return config;
	}

	public static void start(String mqtt) throws Exception {
		writeConfig(mqtt, "ntp:\n  ip: None\n");
		MQTTBroker.start();
		waitForPort(MQTT_PORT);
		waitForPort(RPC_PORT);
	}

	private static void waitForPort(int port) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket(IP, port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	public static MqttClient client(String clientId, boolean cleanSession) throws MqttException {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(cleanSession);
		return connect("tcp://" + IP + ":" + MQTT_PORT, clientId, options);
	}

	public static MqttClient connect(String url, String clientId, MqttConnectOptions options) throws MqttException {
		MqttClient client = new MqttClient(url, clientId, new MemoryPersistence());
		client.setTimeToWait(5000);
		client.connect(options);
		return client;
	}

	/**
	 * @return "topic payload" of every message the client receives from now on
	 */
	public static BlockingQueue<String> received(MqttClient client) {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		client.setCallback(callback(received));
		return received;
	}

	/**
	 * A callback that adds "topic payload" of each message to the queue.
	 */
	public static CallbackTemplate callback(BlockingQueue<String> received) {
		return new CallbackTemplate() {
			@Override
			public void messageArrived(String topic, MqttMessage message) {
				received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
			}
		};
	}
}
