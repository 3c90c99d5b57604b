/*
 * Handles an MQTT CONNECT packet and answers it with one CONNACK. request stores the client id on
 * the channel and then runs checkVersion, checkClientId, checkAuthorized and checkUserAuth in that
 * order. The first check that fails picks the refusal code, and the checks after it are skipped.
 * When all of them pass, it replaces the channel's idle handler through keepAlive, stores a fresh
 * session in the shared MQTTCache through createSession, and keeps any will message through
 * storeWill. An exception thrown on the way becomes a server-unavailable refusal.
 */
package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.configure.ConfigureManage;
import cool.taomu.software.fig.configure.entity.ConfigureEntity;
import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.software.fig.mqtt.broker.entity.ConnackEntity;
import cool.taomu.software.fig.mqtt.broker.entity.WillEntity;
import cool.taomu.software.fig.mqtt.broker.impl.response.MQTTConnack;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTConnect implements IRequest {
    private final Logger LOG = LoggerFactory.getLogger(MQTTConnect.class);
    /**
     * This is the process-wide cache that all request handlers share; the sessions stored here are
     * the ones MQTTDisconnect later loads.
     */
    private MQTTCache cache = MQTTCache.getInstance();
    @FigClassLoaderManage.Autowired(MQTTConnack.class)
    private IResponse<ConnackEntity> connack;

    /**
     * 检查Mqtt版本
     */
    public boolean checkVersion(int mqttVersion) {
        // Protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1) pass, and any other level, such as 5,
        // leads to an unacceptable-protocol-version refusal.
        switch (mqttVersion) {
            case 3:
            case 4:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * 检查ClientId
     */
    public boolean checkClientId(String clientId) {
        return true;
    }

    /**
     * 检查授权信息
     */
    public boolean checkAuthorized(String addr, String clientId) {
        return true;
    }

    /**
     * 检查用户信息
     */
    public boolean checkUserAuth(String clientId, String userName, byte[] password) {
        ConfigureEntity config = ConfigureManage.loadConfig();
        boolean anonymous = config.getMqtt().isAnonymous();
        // With anonymous access on, any user name and password are accepted, including none at
        // all.
        if (anonymous) {
            return true;
        }
        // Otherwise both must be present and equal the configured ones, and the password bytes are
        // decoded with the platform default charset before comparing.
        if (userName == null || password == null) {
            return false;
        }
        if (!userName.equals(config.getMqtt().getUsername())) {
            return false;
        }
        if (!config.getMqtt().getPassword().equals(new String(password))) {
            return false;
        }
        return true;
    }

    /**
     * 设置心跳
     */
    public boolean keepAlive(String clientId, ChannelHandlerContext ctx, int heartbeatSec) {
        LOG.info("设置keep alive");
        // The read timeout is one and a half times the client's keep-alive, truncated to whole
        // seconds: 60 gives 90, and 45 gives 67.5 and so 67. A keep-alive of 0 gives 0, which
        // IdleStateHandler treats as no read timeout.
        int keepAlive = (int) (heartbeatSec * 1.5f);
        boolean hasIdleHandler = ctx.pipeline().names().contains("idleStateHandler");
        // Netty rejects a second handler with the same name, so any existing idleStateHandler is
        // removed before the new one is added at the head.
        if (hasIdleHandler) {
            ctx.pipeline().remove("idleStateHandler");
        }
        ChannelPipeline pipeline = ctx.pipeline();
        IdleStateHandler idleStateHandler = new IdleStateHandler(keepAlive, 0, 0);
        pipeline.addFirst("idleStateHandler", idleStateHandler);
        return true;
    }

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        LOG.info("执行了MQTT Connect 命令");
        MqttConnectMessage connectMessage = (MqttConnectMessage) mqttMessage;
        int mqttVersion = connectMessage.variableHeader().version();
        boolean cleanSession = connectMessage.variableHeader().isCleanSession();
        String clientId = connectMessage.payload().clientIdentifier();
        // The id is set before any check, so that later packets on this channel (DISCONNECT,
        // PUBREC, PUBREL, PUBCOMP) can find the client by channel.
        CommonUtils.setClientId(ctx.channel(),clientId);
        String userName = connectMessage.payload().userName();
        byte[] password = connectMessage.payload().passwordInBytes();
        // This stays false on every refusal path unless createSession has already run, and the
        // catch block reuses whatever value it holds at that point.
        boolean sessionPresent = false;
        LOG.info("clientId:{},cleanSession:{}", clientId, cleanSession);
        //检查MqttVersion
        ConnackEntity entity = null;
        try {
            if (!checkVersion(mqttVersion)) {
                entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION, sessionPresent);
            } else if (!checkClientId(clientId)) {
                entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, sessionPresent);
            }  else if (!checkAuthorized(CommonUtils.getRemoteAddr(ctx.channel()), clientId)) {
                entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED, sessionPresent);
            } else if (!checkUserAuth(clientId, userName, password)) {
                entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, sessionPresent);
            } else {
                //设置heartbeat心跳,默认
                int heartbeatSec = connectMessage.variableHeader().keepAliveTimeSeconds();
                boolean keepAliveOk = keepAlive(clientId, ctx, heartbeatSec);
                if (!keepAliveOk) {
                    throw new Exception(String.format("set heartbeat failure clientId:%s,heartbeatSec:%d", clientId, heartbeatSec));
                }
                //创建Session
                sessionPresent = createSession(clientId, ctx, cleanSession);
                //保存Will消息
                storeWill(connectMessage, clientId);
                entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_ACCEPTED, sessionPresent);
            }
        } catch (Exception ex) {
            LOG.info("Service Unavailable:", ex);
            entity = new ConnackEntity(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE, sessionPresent);
        }
        final MqttMessage response = connack.response(entity);
        return Collections.<MqttMessage>unmodifiableList(CollectionLiterals.<MqttMessage>newArrayList(response));
    }

    /**
     * 保存Will消息
     */
    protected Set<Object> storeWill(MqttConnectMessage connectMessage,String clientId) {
        // Without the will flag nothing is stored and null is returned. A QoS number that
        // MqttQoS.valueOf does not know makes it throw, and request turns that into a
        // server-unavailable refusal.
        final boolean willFlag = connectMessage.variableHeader().isWillFlag();
        if (willFlag) {
            LOG.info("保存Will消息 ： clientId:{}", clientId);
            WillEntity will = new WillEntity();
            will.setClientId(clientId);
            will.setRetain(connectMessage.variableHeader().isWillRetain());
            will.setQos(MqttQoS.valueOf(connectMessage.variableHeader().willQos()));
            will.setTopic(connectMessage.payload().willTopic());
            will.setWill(true);
            will.setPayload(connectMessage.payload().willMessageInBytes());
            return this.cache.storeWill(clientId, will);
        }
        return null;
    }

    /**
     * 创建新Session
     */
    protected Boolean createSession(String clientId, ChannelHandlerContext ctx, boolean cleanSession) {
        //每次连接都创建新的Session
        ClientSessionEntity mqttSession = new ClientSessionEntity();
        boolean sessionPresent = false;
        mqttSession.setClientId(clientId);
        mqttSession.setCtx(ctx);
        mqttSession.setCleanStatus(cleanSession);
        // With cleanSession false, sessionPresent is true when the cache already held a session
        // for this id; with cleanSession true it stays false. The lookup must come before
        // storeSession, which replaces the old entry.
        if (!cleanSession) {
            sessionPresent = this.cache.loadSession(clientId) != null;
        }
        this.cache.storeSession(clientId, mqttSession);
        return sessionPresent;
    }
}
