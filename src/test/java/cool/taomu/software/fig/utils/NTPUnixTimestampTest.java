package cool.taomu.software.fig.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cool.taomu.software.fig.FigTestBroker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.examples.ntp.SimpleNTPServer;
import org.junit.Test;

public class NTPUnixTimestampTest {

	/**
	 * commons-net's NTP server on a socket of 127.0.0.1, counting the requests it gets.
	 */
	static class CountingNTPServer extends SimpleNTPServer {
		final AtomicInteger requests = new AtomicInteger();
		volatile boolean answer = true;

		CountingNTPServer(DatagramSocket socket) throws Exception {
			Field field = SimpleNTPServer.class.getDeclaredField("socket");
			field.setAccessible(true);
			field.set(this, socket);
		}

		@Override
		protected void handlePacket(DatagramPacket request, long rcvTime) throws IOException {
			requests.incrementAndGet();
			if (answer) {
				super.handlePacket(request, rcvTime);
			}
		}
	}

	@Test
	public void asksConfiguredServerAndFallsBackToLocalClock() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(FigTestBroker.IP));
		CountingNTPServer server = new CountingNTPServer(socket);
		server.start();
		FigTestBroker.writeConfig("", "ntp:\n  ip: " + FigTestBroker.IP + "\n  port: " + socket.getLocalPort() + "\n");

		NTPUnixTimestamp ntp = new NTPUnixTimestamp();
		long time = ntp.unixTimestamp();
		assertEquals(1, server.requests.get());
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) <= 2);

		server.answer = false;
		time = ntp.unixTimestamp();
		assertEquals(2, server.requests.get());
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) <= 2);
		server.stop();
	}
}
