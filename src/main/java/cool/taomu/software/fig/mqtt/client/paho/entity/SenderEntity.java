/*
 * Describes one outgoing MQTT message in builder style, and MQTTSender.publish reads it. Each
 * instance loads the configuration and takes its broker host, port and trimmed credentials from
 * it. The fluent methods then override single fields and return this, so calls chain, e.g. new
 * SenderEntity("t").qos(...).retain(true). The message can be stored as given, run through an
 * ICrypto, or produced from FigData as JSON. The entity is Serializable, and clone() relies on
 * that to make a deep copy.
 */
package cool.taomu.software.fig.mqtt.client.paho.entity;

import cool.taomu.software.fig.configure.ConfigureManage;
import cool.taomu.software.fig.configure.entity.ConfigureEntity;
import cool.taomu.software.fig.crypto.ICrypto;
import cool.taomu.software.fig.entity.FigData;
import cool.taomu.software.fig.utils.FigGsonUtils;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class SenderEntity implements Serializable {
    /**
     * Field initializers run before each constructor body, so config is already set when the
     * constructors read broker settings from it. loadConfig() is called once per instance created.
     */
    private final ConfigureEntity config = ConfigureManage.loadConfig();

    /* 客户端Id */
    private String clientId;
    private String ip;
    /* 服务质量 */
    private MqttQoS qos = MqttQoS.AT_LEAST_ONCE;
    private String topic;
    /* 用户名 */
    private String username;
    // 密码
    private String password;
    /* 消息 */
    private String message = "None";
    /* 是否保留 */
    private boolean retain = false;
    // 超时配置 单位：秒
    private int timeout = 10;
    /**
     * There is no default here; every constructor copies the port from the configuration.
     */
    private int port;

    /**
     * trim() throws NullPointerException if the configured username or password is null, so
     * construction fails before any send.
     */
    public SenderEntity() {
        this.ip = this.config.getMqtt().getIp();
        this.port = this.config.getMqtt().getPort();
        this.username = this.config.getMqtt().getUsername().trim();
        this.password = this.config.getMqtt().getPassword().trim();
        // A fresh random client id per entity keeps concurrent senders from colliding. Under MQTT,
        // a broker drops an existing connection when another client connects with the same id.
        this.clientId = UUID.randomUUID().toString();
    }

    public SenderEntity(String topic) {
        this.ip = this.config.getMqtt().getIp();
        this.port = this.config.getMqtt().getPort();
        this.username = this.config.getMqtt().getUsername().trim();
        this.password = this.config.getMqtt().getPassword().trim();
        this.clientId = UUID.randomUUID().toString();
        this.topic = topic;
    }

    /**
     * The caller chooses the client id here, so two entities built with the same id share one
     * broker identity.
     */
    public SenderEntity(String clientId, String topic) {
        this.ip = this.config.getMqtt().getIp();
        this.port = this.config.getMqtt().getPort();
        this.username = this.config.getMqtt().getUsername().trim();
        this.password = this.config.getMqtt().getPassword().trim();
        this.clientId = clientId;
        this.topic = topic;
    }

    /**
     * 
     * @param topic 消息主题
     */
    public SenderEntity topic(String topic) {
        this.topic = topic;
        return this;
    }

    public SenderEntity clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    /**
     * Delegates with a null crypto, so the text is stored unchanged.
     */
    public SenderEntity message(String message) {
        return this.message(message, null);
    };

    public SenderEntity message(String message, ICrypto crypto) {
        try {
            if (crypto != null) {
                // The plain text is turned into bytes with the platform default charset. The
                // crypto output is then decoded as UTF-8 and kept as a String.
                byte[] encoded = crypto.setData(message.getBytes()).encode();
                String encodedText = new String(encoded, "UTF-8");
                this.message = encodedText;
            } else {
                this.message = message;
            }
            return this;
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    /**
     * The data is serialized to JSON and stored without any crypto applied.
     */
    public <T> SenderEntity addFigData(FigData<T> data) {
        return this.message(FigGsonUtils.toJson(data));
    }

    public SenderEntity qos(MqttQoS qos) {
        this.qos = qos;
        return this;
    }

    public SenderEntity retain(boolean retain) {
        this.retain = retain;
        return this;
    }

    /**
     * Changes only the host; the port stays as configured unless port() or broker() is also
     * called.
     */
    public SenderEntity ip(String broker) {
        this.ip = broker;
        return this;
    }

    public SenderEntity broker(String ip, int port) {
        this.ip = ip;
        this.port = port;
        return this;
    }

    public SenderEntity port(int port) {
        this.port = port;
        return this;
    }

    public SenderEntity username(String username) {
        this.username = username;
        return this;
    }

    public SenderEntity password(String pwd) {
        this.password = pwd;
        return this;
    }

    /**
     * @return the ConfigureEntity
     */
    @Pure
    public ConfigureEntity getConfig() {
        return this.config;
    }

    /**
     * @return the clientId
     */
    @Pure
    public String getClientId() {
        return this.clientId;
    }

    /**
     * @param clientId the clientId to set
     */
    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the ip
     */
    @Pure
    public String getIp() {
        return this.ip;
    }

    /**
     * @param ip the ip to set
     */
    public void setIp(final String ip) {
        this.ip = ip;
    }

    /**
     * @return the qos
     */
    @Pure
    public MqttQoS getQos() {
        return this.qos;
    }

    /**
     * @param qos the qos to set
     */
    public void setQos(final MqttQoS qos) {
        this.qos = qos;
    }

    /**
     * @return the topic
     */
    @Pure
    public String getTopic() {
        return this.topic;
    }

    /**
     * @param topic the topic to set
     */
    public void setTopic(final String topic) {
        this.topic = topic;
    }

    /**
     * @return the username
     */
    @Pure
    public String getUsername() {
        return this.username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    @Pure
    public String getPassword() {
        return this.password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * @return the message
     */
    @Pure
    public String getMessage() {
        return this.message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * @return the retain
     */
    @Pure
    public boolean isRetain() {
        return this.retain;
    }

    /**
     * @param retain the retain to set
     */
    public void setRetain(final boolean retain) {
        this.retain = retain;
    }

    /**
     * @return the timeout
     */
    @Pure
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return the port
     */
    @Pure
    public int getPort() {
        return this.port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(final int port) {
        this.port = port;
    }

    /**
     * Clone this object.
     */
    @Override
    public SenderEntity clone() {
        // Serialization makes a deep copy, including config. This works only if every
        // non-transient field value is serializable; otherwise SerializationUtils throws.
        return SerializationUtils.clone(this);
    }

    @Pure
    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        // MQTTSender.publish logs this string at info level before each send, so every field
        // listed here appears in that log line.
        b.add("config", this.config);
        b.add("clientId", this.clientId);
        b.add("ip", this.ip);
        b.add("qos", this.qos);
        b.add("topic", this.topic);
        b.add("username", this.username);
        b.add("message", this.message);
        b.add("retain", this.retain);
        b.add("timeout", this.timeout);
        b.add("port", this.port);
        return b.toString();
    }
}
