/*
 * Turns an incoming PUBLISH packet into a MessageEntity, stores it and fans it out, and answers
 * QoS 1 publishes with a PUBACK. request copies the packet's headers, payload and sender channel
 * into the entity, then calls retainMessage. retainMessage writes the entity to the MQTTCache
 * singleton, updates or clears the sender's retained message, starts the MESSAGE observers, and
 * hands the message to every configured cluster peer over RPC. The packet's payload buffer is
 * released once request finishes.
 */
package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.configure.ConfigureManage;
import cool.taomu.software.fig.configure.entity.ConfigureEntity;
import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.entity.PubAckEntity;
import cool.taomu.software.fig.mqtt.broker.impl.IRpcPublish;
import cool.taomu.software.fig.mqtt.broker.impl.PublishObservable;
import cool.taomu.software.fig.mqtt.broker.inter.IPublishObserver;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;
import cool.taomu.software.fig.rpc.RpcProxy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.ReferenceCountUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTPublish implements IRequest {
    private final Logger LOG = LoggerFactory.getLogger(MQTTPublish.class);
    /**
     * Injected by FigClassLoaderManage as an MQTTPubAck and used only on the QoS 1 path.
     */
    @FigClassLoaderManage.Autowired(cool.taomu.software.fig.mqtt.broker.impl.response.MQTTPubAck.class)
    private IResponse<PubAckEntity> ack;

    /**
     * Process-wide cache shared with other handlers; both the message store and the retained store
     * live here.
     */
    private MQTTCache cache = MQTTCache.getInstance();

    /**
     * Loaded once per instance; the cluster peer list is read from it on every retained store and
     * every publish.
     */
    private final ConfigureEntity config = ConfigureManage.loadConfig();

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        try {
            // A packet that is not a PUBLISH fails this cast, and the catch below turns that into
            // a null result after the payload is released.
            MqttPublishMessage publishMessage = (MqttPublishMessage) mqttMessage;
            MessageEntity message = new MessageEntity();
            message.setSenderId(CommonUtils.getClientId(ctx.channel()));
            LOG.info("执行了MQTT Publish 命令 : " + message.getSenderId());
            message.setQos(publishMessage.fixedHeader().qosLevel());
            message.setTopic(publishMessage.variableHeader().topicName());
            message.setPayload(publishMessage.payload());
            message.setType(mqttMessage.fixedHeader().messageType().value());
            message.setDup(publishMessage.fixedHeader().isDup());
            message.setRetain(publishMessage.fixedHeader().isRetain());
            message.setMsgId(publishMessage.variableHeader().packetId());

            // The entity also carries the sender's channel.
            message.setSenderChannel(ctx.channel());
            MqttQoS qos = message.getQos();
            // A missing QoS gets no reply and nothing is stored or forwarded.
            if (qos == null) {
                LOG.info(String.format("Wrong mqtt message,clientId=%s", message.getSenderId()));
                return null;
            }
            // QoS 0 and QoS 2 take the same path: the message is stored and forwarded and null is
            // returned, so no packet is sent back.
            switch (qos) {
                case AT_MOST_ONCE:
                case EXACTLY_ONCE:
                    LOG.info(String.format("Qos0 message,clientId=%s", message.getSenderId()));
                    retainMessage(message);
                    break;
                case AT_LEAST_ONCE:
                    LOG.info(String.format("Qos1 message,clientId=%s", message.getSenderId()));
                    this.retainMessage(message);
                    // The PUBACK echoes the publish's packet id, so a publish with id 7 is
                    // answered with a PUBACK carrying 7.
                    int messageId = message.getMsgId();
                    PubAckEntity entity = new PubAckEntity(messageId);
                    MqttMessage ackMessage = ack.response(entity);
                    return Collections.unmodifiableList(
                        CollectionLiterals.newArrayList(new MqttMessage[]{ackMessage}));
                default:
                    LOG.info(String.format("Wrong mqtt message,clientId=%s", message.getSenderId()));
                    break;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early null returns and a caught exception, so the
            // payload is released once per request call.
            ReferenceCountUtil.release(mqttMessage.payload());
        }
        return null;
    }


    /**
     * Synchronized on this instance, so two publishes through the same handler never interleave
     * their cache writes and retained-state changes. The returned Future only tracks the task that
     * submits the per-peer publish tasks, not the RPC calls themselves.
     */
    protected synchronized Future<?> retainMessage(MessageEntity message) {
        byte[] payload = message.getPayload();
        String data = new String(payload);
        LOG.debug("clientId 为 {} 是否存在 Retain 数据 {}, 接受到的数据为 {} ",
            message.getSenderId(), message.isRetain(), data);
        // 消息入库
        this.cache.store(message.getSenderId(), message);
        // Only a publish with the retain flag changes the retained store; others just go to the
        // message store.
        if (message.isRetain()) {
            MqttQoS qos = message.getQos();
            // A retained publish at QoS 0, or one with an empty or null payload, removes the
            // sender's retained message instead of replacing it.
            if (qos == MqttQoS.AT_MOST_ONCE || payload == null || payload.length == 0) {
                LOG.info("清空 clientId 为 {} 的Retain数据", message.getSenderId());
                this.cache.clearRetainBySenderId(message.getSenderId());
            } else {
                LOG.info("保存 clientId 为 {} 的Retain数据", message.getSenderId());
                this.cache.storeRetain(message.getSenderId(), message);
                // 刷新集群主机的 Retain 数据
                Runnable clusterTask = () -> {
                    final Consumer<ConfigureEntity.Rpc> refreshConsumer = addr -> {
                        Runnable refreshTask = () -> {
                            IRpcPublish rpc = RpcProxy.getInstance(addr.getIp(), addr.getPort(), IRpcPublish.class);
                            rpc.refreshRetain();
                        };
                        CommonUtils.exec(refreshTask);
                    };

                    IterableExtensions.filterNull(this.config.getMqtt().getCluster()).forEach(refreshConsumer);
                };
                CommonUtils.exec(clusterTask);

            }
        }
        // 发布订阅消息
        PublishObservable.getInstance().start(message.getSenderId(), IPublishObserver.Type.MESSAGE);
        // 发送 publish
        Runnable publishAll = () -> {
            final Consumer<ConfigureEntity.Rpc> publishConsumer = addr -> {
                Runnable publishTask = () -> {
                    IRpcPublish rpc = RpcProxy.getInstance(addr.getIp(), addr.getPort(), IRpcPublish.class);
                    rpc.publish(message);
                };
                CommonUtils.exec(publishTask);
            };
            IterableExtensions.filterNull(this.config.getMqtt().getCluster()).forEach(publishConsumer);
        };
        return CommonUtils.exec(publishAll);
    }

}
