/*
 * Gives the current Unix time in seconds, taken from the NTP server in the configuration when
 * possible and from the local clock otherwise. The first constructor call reads the NTP host into
 * a static field, and every later instance shares it.
 */
package cool.taomu.software.fig.utils;

import cool.taomu.software.fig.configure.ConfigureManage;
import cool.taomu.software.fig.configure.entity.ConfigureEntity;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTPUnixTimestamp {
	private static final Logger LOG = LoggerFactory.getLogger(NTPUnixTimestamp.class);
	private static ConfigureEntity.Host HOST;
	
	public NTPUnixTimestamp() {
		if (HOST == null) {
			HOST = ConfigureManage.loadConfig().getNtp();
		}
	}
	
	public long unixTimestamp() {
		try {
			// A host IP of "None" turns off the NTP query.
			if (HOST != null && !HOST.getIp().equals("None")) {
				LOG.info("get ntp current time millis");
				// closed on every way out, so no call leaves its UDP socket open
				try (final NTPUDPClient ntpUdpClient = new NTPUDPClient()) {
					final InetAddress inetAddress = InetAddress.getByName(HOST.getIp());
					ntpUdpClient.setDefaultTimeout(500);
					final TimeInfo timeInfo = ntpUdpClient.getTime(inetAddress, HOST.getPort());
					long time = timeInfo.getMessage().getTransmitTimeStamp().getTime();
					// Integer division drops the milliseconds: 12345 ms gives 12 s, the same unit
					// as the local fallback.
					return (time / 1000);
				}
			}
		} catch (final IOException ex) {
			// Network errors are logged and fall through to the local clock instead of being
			// thrown.
			LOG.error("NTP Error:{}", ex.getMessage());
		}

		LOG.info("get local current time millis");
		return System.currentTimeMillis() / 1000;
	}

	public static void main(String[] args) {
		ConfigureManage.configPath = "/home/user/workspace/fig/fig-configure/src/main/resources/fig.yml";
		InputOutput.<Long>println(new NTPUnixTimestamp().unixTimestamp());
	}
}
