package cool.taomu.software.fig.mqtt.client.paho;

import cool.taomu.software.fig.mqtt.client.paho.inter.IMQTTSubscriber;

import io.netty.handler.codec.mqtt.MqttQoS;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MQTTSubscriber implements IMQTTSubscriber {
    private String username;
    private String password;
    private int timeout;
    private int keepAlive;
    private String clientId;
    private String ip;
    /**
     * Both constructors end by assigning every field, so this initializer never survives
     * construction. The same holds for cleanSession and isSsl.
     */
    private int port = 1883;
    private MqttQoS qos;
    private String topics;
    private boolean cleanSession = false;
    private CallbackTemplate callback;
    private boolean isSsl = false;

    public MQTTSubscriber(String username, String password, int timeout, int keepAlive,
            String clientId, String ip, int port, MqttQoS qos, String topics,
            boolean cleanSession, CallbackTemplate callback) {
        this(username, password, timeout, keepAlive, clientId, ip, port, qos, topics, cleanSession,
                false, callback);
    };

    public MQTTSubscriber(String username, String password, int timeout, int keepAlive,
            String clientId, String ip, int port, MqttQoS qos, String topics,
            boolean cleanSession, boolean isSsl, CallbackTemplate callback) {
        this.username = username;
        this.password = password;
        this.timeout = timeout;
        this.keepAlive = keepAlive;
        this.clientId = clientId;
        this.ip = ip;
        this.port = port;
        this.qos = qos;
        this.topics = topics;
        this.cleanSession = cleanSession;
        this.callback = callback;
        this.isSsl = isSsl;
    }

    @Override
    public void subscriber() {
        try {
            MemoryPersistence memoryPersistence = new MemoryPersistence();
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setCleanSession(cleanSession);// 清除会话缓存
            mqttConnectOptions.setUserName(username);
            // A null password throws NullPointerException here. The outer catch then rethrows it
            // to the caller.
            mqttConnectOptions.setPassword(password.toCharArray());
            mqttConnectOptions.setConnectionTimeout(timeout);
            mqttConnectOptions.setKeepAliveInterval(keepAlive);
            String protocol = null;
            if (isSsl) {
                protocol = "ssl";
            } else {
                protocol = "tcp";
            }
            String broker = String.format("%s://%s:%d", protocol, ip, port);
            final MqttClient mqttClient = new MqttClient(broker, clientId, memoryPersistence);
            // The callback gets the client and options before setCallback and connect. That way it
            // already holds them the first time Paho invokes it.
            callback.setClient(mqttClient);
            callback.setOptions(mqttConnectOptions);
            mqttClient.setCallback(callback);
            mqttClient.connect(mqttConnectOptions);
            // Subscribing only after connect succeeds. topics is passed as one filter string, and
            // qos.value() is 0, 1 or 2. A refused subscription ends the connection before it is
            // rethrown below.
            try {
                mqttClient.subscribe(topics, qos.value());
            } catch (MqttException e) {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
                throw e;
            }
            // Every successful subscriber() call registers its own hook. Calling this twice on one
            // instance leaves two clients and two hooks alive until the JVM exits.
            Runtime runtime = Runtime.getRuntime();
            runtime.addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        mqttClient.disconnect();
                        memoryPersistence.close();
                    } catch (Throwable e) {
                        throw Exceptions.sneakyThrow(e);
                    }
                }
            });
        } catch (Throwable e) {
            // sneakyThrow rethrows checked exceptions such as MqttException unchanged, without
            // declaring them on the method.
            throw Exceptions.sneakyThrow(e);
        }
    };

    @Override
    public void run() {
        subscriber();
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

    @Pure
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Pure
    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    @Pure
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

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

    @Pure
    public MqttQoS getQos() {
        return qos;
    }

    public void setQos(MqttQoS qos) {
        this.qos = qos;
    }

    @Pure
    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    @Pure
    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    @Pure
    public CallbackTemplate getCallback() {
        return callback;
    }

    public void setCallback(CallbackTemplate callback) {
        this.callback = callback;
    }

    @Pure
    public boolean isSsl() {
        return isSsl;
    }

    public void setIsSsl(boolean isSsl) {
        this.isSsl = isSsl;
    }
}
