/*
 * Ends the relay of a QoS 2 message when a client sends PUBCOMP. Each QoS 2 entry cached for this
 * client whose ackMsgId equals the packet id gets a PUBCOMP carrying the entry's own msgId. That
 * PUBCOMP is built by the injected pubComp response, written to the channel saved in the entry,
 * and the entry is then removed. Nothing is written to this client, so null is returned.
 */
package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.entity.PubCompEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTPubComp implements IRequest {
    private final Logger LOG = LoggerFactory.getLogger(MQTTPubComp.class);
    @FigClassLoaderManage.Autowired(cool.taomu.software.fig.mqtt.broker.impl.response.MQTTPubComp.class)
    private IResponse<PubCompEntity> pubComp;
    private MQTTCache cache = MQTTCache.getInstance();

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        String clientId = CommonUtils.getClientId(ctx.channel());
        LOG.info("执行了MQTT PubComp 命令 : " + clientId);
        int msgId = CommonUtils.getMessageId(mqttMessage);
        HashSet<Object> qos2 = this.cache.loadQoS2Message(clientId);
        for (Object q : qos2) {
            MessageEntity msg = (MessageEntity) q;
            // only the message this acknowledgement is for
            if (msg.getAckMsgId() != msgId) {
                continue;
            }
            // Continuing the example in MQTTPubRel: an entry under B with msgId 7 and ackMsgId 12
            // matches PUBCOMP 12, so PUBCOMP 7 goes to A's channel.
            PubCompEntity pubCompEntity = new PubCompEntity(msg.getMsgId());
            final MqttMessage resp = pubComp.response(pubCompEntity);
            msg.getSenderChannel().writeAndFlush(resp);
            boolean cleared = this.cache.clearQoS2Message(clientId, msg);
            if (cleared) {
                LOG.info("clear QoS2 message success.");
            }
        }
        return null;
    }
}
