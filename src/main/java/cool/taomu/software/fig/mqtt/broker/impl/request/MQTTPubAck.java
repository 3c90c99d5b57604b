package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subscriber acknowledges a QoS 1 delivery. The broker keeps no outbound QoS 1 state, so
 * nothing is answered.
 */
public class MQTTPubAck implements IRequest {
    private final Logger LOG = LoggerFactory.getLogger(MQTTPubAck.class);

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        LOG.info("执行了MQTT PubAck 命令 : {}, messageId : {}", CommonUtils.getClientId(ctx.channel()),
            CommonUtils.getMessageId(mqttMessage));
        return null;
    }
}
