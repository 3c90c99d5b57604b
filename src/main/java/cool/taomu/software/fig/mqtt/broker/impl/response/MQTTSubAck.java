/*
 * Maps a SubAckEntity to Netty's SUBACK: the entity's message id goes into the variable header and
 * each TopicEntity's qos becomes one return code.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.SubAckEntity;
import cool.taomu.software.fig.mqtt.broker.entity.TopicEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SUBACK with the packet id of the SUBSCRIBE and one granted QoS per topic.
 */
public class MQTTSubAck implements IResponse<SubAckEntity> {
    @Override
    public MqttMessage response(SubAckEntity entity) {
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        // Must equal the id of the SUBSCRIBE being answered, since the client matches the SUBACK
        // by it.
        MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
        // Built in the order of the entity's topics, which the client reads as the order of the
        // filters it sent; example: topics home/+ at 1 and garden/# at 1 give the list 1, 1.
        List<Integer> grantedQos = new ArrayList<Integer>();
        for (TopicEntity topic : entity.getQos()) {
            grantedQos.add(topic.getQos());
        }
        return new MqttSubAckMessage(header, varHeader, new MqttSubAckPayload(grantedQos));
    }
}
