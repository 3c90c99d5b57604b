/*
 * Handles PUBREC, the receiving client's first answer in a QoS 2 exchange that the broker relays
 * between two clients. The entry cached for this client whose ackMsgId matches the packet id
 * yields a PUBREC, which is sent to the channel saved in the entry. The entry is then moved: its
 * ids, channel and sender are swapped, and it is stored under the other client, where that side's
 * next acknowledgement will find it. null is returned because the answer is written directly.
 */
package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.entity.PubRecEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;

import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTPubRec implements IRequest {
    private final Logger LOG = LoggerFactory.getLogger(MQTTPubRec.class);
    @FigClassLoaderManage.Autowired(cool.taomu.software.fig.mqtt.broker.impl.response.MQTTPubRec.class)
    private IResponse<PubRecEntity> pubRec;
    private MQTTCache cache = MQTTCache.getInstance();

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        String clientId = CommonUtils.getClientId(ctx.channel());
        LOG.info("执行了MQTT PubRec 命令 : " + clientId);
        MqttMessageIdVariableHeader idVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
        int msgId = idVariableHeader.messageId();
        //第一次存储,remove msg
        HashSet<Object> qos2 = this.cache.loadQoS2Message(clientId);
        for (Object q : qos2) {
            MessageEntity msg = (MessageEntity) q;
            // only the message this acknowledgement is for
            if (msg.getAckMsgId() != msgId) {
                continue;
            }
            // the other side knows the message by its own id; keep this side's for the next step
            PubRecEntity pubRecEntity = new PubRecEntity(msg.getMsgId());
            final MqttMessage entity = pubRec.response(pubRecEntity);
            // The channel is read here, before setSenderChannel overwrites it; otherwise the
            // PUBREC would go back to the client that sent it.
            Channel receiver = msg.getSenderChannel();
            boolean cleared = this.cache.clearQoS2Message(clientId, msg);
            if (cleared) {
                LOG.info("clear QoS2 message success.");
            }
            //second store msg
            msg.setSenderChannel(ctx.channel());
            // Example: an entry under client B with msgId 7, ackMsgId 12 and senderId A matches
            // PUBREC 12. PUBREC 7 goes to A, and the entry, now holding msgId 12, ackMsgId 7 and
            // senderId B, is stored under A to await PUBREL 7.
            msg.setAckMsgId(msg.getMsgId());
            msg.setMsgId(msgId);
            String senderId = msg.getSenderId();
            msg.setSenderId(clientId);
            this.cache.storeQoS2Message(senderId, msg);
            // stored before it is sent: the answer may come back at once, on another thread
            receiver.writeAndFlush(entity);
        }
        return null;
    }
}
