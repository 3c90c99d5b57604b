/*
 * Builds a Netty SslHandler for one accepted socket channel from the PKCS12 key store at the
 * configured path.
 */
package cool.taomu.software.fig.mqtt.broker.inter;

import cool.taomu.software.fig.configure.entity.ConfigureEntity;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * TLS for the MQTT listener, from the PKCS12 key store named in the configuration.
 */
public class MQTTSslHandler {

	public static SslHandler build(SocketChannel ch, ConfigureEntity config) {
		try (InputStream input = new FileInputStream(config.getMqtt().getKeyStore())) {
			// The same password opens the store and unlocks the private key inside it.
			char[] password = config.getMqtt().getKeyStorePassword().toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(input, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			// Each call reloads the key store file and builds a new server SslContext, so calling
			// once per connection repeats that work.
			return SslContextBuilder.forServer(kmf).build().newHandler(ch.alloc());
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
