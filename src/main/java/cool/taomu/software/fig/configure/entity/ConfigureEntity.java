/*
 * Bean tree that SnakeYAML fills through setters: a root with mqtt, rpc, ntp and cacheDir
 * sections, where Mqtt and Rpc both extend Host for ip and port. Hand-written getters, setters and
 * toString methods stand beside the Xtend annotations.
 */
package cool.taomu.software.fig.configure.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * The contents of fig.yml.
 */
@Accessors
@ToString
public class ConfigureEntity implements Serializable {

	/**
	 * Listener settings; null when the file has no mqtt section.
	 */
	private Mqtt mqtt;

	// 本节点的 RPC 服务
	private Rpc rpc;

	// ip 为 None 时不使用 NTP
	private Host ntp;

	// FigCache 存放文件的目录
	private String cacheDir;

	/**
	 * The MQTT listener (ip and port) and who may connect to it.
	 */
	@Accessors
	@ToString
	public static class Mqtt extends Host {
		/**
		 * When true, MQTTSslHandler reads keyStore and keyStorePassword to build the TLS handler.
		 */
		private boolean useSsl;
		// PKCS12 格式
		private String keyStore;
		private String keyStorePassword;
		private boolean anonymous;
		private String username;
		private String password;
		// 集群中其他节点的 RPC 服务
		private List<Rpc> cluster = new ArrayList<Rpc>();

		@Pure
		public boolean isUseSsl() {
			return useSsl;
		}

		public void setUseSsl(boolean useSsl) {
			this.useSsl = useSsl;
		}

		@Pure
		public String getKeyStore() {
			return keyStore;
		}

		public void setKeyStore(String keyStore) {
			this.keyStore = keyStore;
		}

		@Pure
		public String getKeyStorePassword() {
			return keyStorePassword;
		}

		public void setKeyStorePassword(String keyStorePassword) {
			this.keyStorePassword = keyStorePassword;
		}

		@Pure
		public boolean isAnonymous() {
			return anonymous;
		}

		public void setAnonymous(boolean anonymous) {
			this.anonymous = anonymous;
		}

		@Pure
		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		@Pure
		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		/**
		 * Returns the live list, so changes made by a caller are seen by the entity.
		 */
		@Pure
		public List<Rpc> getCluster() {
			return cluster;
		}

		/**
		 * A cluster key written with no value replaces the empty default list with null.
		 */
		public void setCluster(List<Rpc> cluster) {
			this.cluster = cluster;
		}

		/**
		 * Leaves out keyStorePassword and password, so logging the configuration does not print
		 * them.
		 */
		@Override
		@Pure
		public String toString() {
			ToStringBuilder b = new ToStringBuilder(this);
			b.add("ip", getIp());
			b.add("port", getPort());
			b.add("useSsl", useSsl);
			b.add("keyStore", keyStore);
			b.add("anonymous", anonymous);
			b.add("username", username);
			b.add("cluster", cluster);
			return b.toString();
		}
	}

	/**
	 * An RPC server: ip and port.
	 */
	public static class Rpc extends Host {
	}

	/**
	 * Base for Mqtt and Rpc, and the type of ntp; SnakeYAML needs its public no-arg constructor
	 * and setters to bind ip and port.
	 */
	@Accessors
	@ToString
	public static class Host implements Serializable {
		/**
		 * For ntp the text None is read as a plain string, not as YAML null.
		 */
		private String ip;
		/**
		 * Stays 0 when the key is absent, since an int cannot be null.
		 */
		private int port;

		@Pure
		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		@Pure
		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		@Override
		@Pure
		public String toString() {
			ToStringBuilder b = new ToStringBuilder(this);
			b.add("ip", ip);
			b.add("port", port);
			return b.toString();
		}
	}

	@Pure
	public Mqtt getMqtt() {
		return mqtt;
	}

	public void setMqtt(Mqtt mqtt) {
		this.mqtt = mqtt;
	}

	@Pure
	public Rpc getRpc() {
		return rpc;
	}

	public void setRpc(Rpc rpc) {
		this.rpc = rpc;
	}

	@Pure
	public Host getNtp() {
		return ntp;
	}

	public void setNtp(Host ntp) {
		this.ntp = ntp;
	}

	@Pure
	public String getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * Nested sections print through their own toString, so the mqtt part also omits passwords.
	 */
	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("mqtt", mqtt);
		b.add("rpc", rpc);
		b.add("ntp", ntp);
		b.add("cacheDir", cacheDir);
		return b.toString();
	}
}
