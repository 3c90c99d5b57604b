/*
 * Tests that the broker, started with anonymous access turned off, admits a client whose username
 * and password match its configuration and refuses a wrong password or no credentials at all. A
 * refusal only passes if Paho raises an MqttException with the failed-authentication reason code,
 * so other connection errors still fail the test. Both tests share one broker started once for the
 * class and connect to the same local URL.
 */
package cool.taomu.software.fig.mqtt.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cool.taomu.software.fig.FigTestBroker;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQTTConnectAuthTest {
	private static final String URL = "tcp://127.0.0.1:" + FigTestBroker.MQTT_PORT;

	@BeforeClass
	public static void startBroker() throws Exception {
		// The configuration fragment disables anonymous access, so every connection must carry
		// credentials.
		FigTestBroker.start("  anonymous: false\n");
	}

	/**
	 * The password must not be null, because it is turned into a char array here.
	 */
	private static MqttConnectOptions login(String username, String password) {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(username);
		options.setPassword(password.toCharArray());
		return options;
	}

	@Test
	public void configuredUserIsAcceptedAndWrongPasswordRefused() throws Exception {
		MqttClient client = FigTestBroker.connect(URL, "user-ok", login("admin", "123456"));
		assertTrue(client.isConnected());
		client.disconnect();
		try {
			FigTestBroker.connect(URL, "user-bad", login("admin", "654321"));
			fail("a wrong password was accepted");
		} catch (MqttException e) {
			assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
		}
	}

	@Test
	public void clientWithoutCredentialsIsRefused() throws Exception {
		try {
			// Options with no username or password make this an anonymous connect, which the
			// broker must refuse.
			FigTestBroker.connect(URL, "anonymous", new MqttConnectOptions());
			fail("an anonymous client was accepted");
		} catch (MqttException e) {
			assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, e.getReasonCode());
		}
	}
}
