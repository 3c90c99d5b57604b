/*
 * Checks that NTPUnixTimestamp asks the NTP server named in the configuration and falls back to
 * the local clock when no reply comes. A commons-net SimpleNTPServer subclass on a loopback UDP
 * socket counts requests and answers with a time one day behind, so the two sources differ by
 * 86400 seconds. Setting answer to false between the two calls switches the server to silence,
 * while requests are still counted.
 */
package cool.taomu.software.fig.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cool.taomu.software.fig.FigTestBroker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.examples.ntp.SimpleNTPServer;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

public class NTPUnixTimestampTest {

	/**
	 * One day is 86,400,000 ms. It is also the offset that makes a server reply easy to tell apart
	 * from the local clock.
	 */
	private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);

	/**
	 * commons-net's NTP server on a socket of 127.0.0.1, counting the requests it gets. Its clock
	 * runs one day behind the local one.
	 */
	static class CountingNTPServer extends SimpleNTPServer {
		/**
		 * Packets are handled on the server's thread while the test reads this count, hence the
		 * atomic counter and the volatile flag.
		 */
		final AtomicInteger requests = new AtomicInteger();
		final DatagramSocket socket;
		volatile boolean answer = true;

		CountingNTPServer(DatagramSocket socket) throws Exception {
			this.socket = socket;
			// Reflection places the socket in the superclass's private field. The server then uses
			// a socket already bound to a port the test knows before it writes the configuration.
			Field field = SimpleNTPServer.class.getDeclaredField("socket");
			field.setAccessible(true);
			field.set(this, socket);
		}

		@Override
		protected void handlePacket(DatagramPacket request, long rcvTime) throws IOException {
			requests.incrementAndGet();
			if (answer) {
				NtpV3Packet asked = new NtpV3Impl();
				asked.setDatagramPacket(request);
				NtpV3Packet reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setStratum(1);
				// The request's transmit time is echoed as the originate time, which lets the
				// client match the reply to its request.
				reply.setOriginateTimeStamp(asked.getTransmitTimeStamp());
				reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() - ONE_DAY));
				DatagramPacket packet = reply.getDatagramPacket();
				// The reply is sent back to the address and port the request came from.
				packet.setAddress(request.getAddress());
				packet.setPort(request.getPort());
				socket.send(packet);
			}
		}
	}

	@Test
	public void asksConfiguredServerAndFallsBackToLocalClock() throws Exception {
		// Port 0 lets the system choose any free UDP port on the loopback address.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(FigTestBroker.IP));
		CountingNTPServer server = new CountingNTPServer(socket);
		server.start();
		FigTestBroker.writeConfig("", "ntp:\n  ip: " + FigTestBroker.IP + "\n  port: " + socket.getLocalPort() + "\n");

		NTPUnixTimestamp ntp = new NTPUnixTimestamp();
		long time = ntp.unixTimestamp();
		assertEquals(1, server.requests.get());
		// The result is in seconds. With a local clock of T ms, the expected value is (T -
		// 86,400,000) / 1000, with two seconds of slack.
		assertTrue(Math.abs((System.currentTimeMillis() - ONE_DAY) / 1000 - time) <= 2);

		server.answer = false;
		// This request is still counted, making two, but gets no answer, so the value must come
		// from the local clock.
		time = ntp.unixTimestamp();
		assertEquals(2, server.requests.get());
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) <= 2);
		server.stop();
	}
}
