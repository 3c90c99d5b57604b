/*
 * Builds a PUBCOMP that carries only the entity's packet id, with a fixed header whose dup, QoS
 * and retain flags are all clear.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.PubCompEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

public class MQTTPubComp implements IResponse<PubCompEntity> {
    @Override
    public MqttMessage response(PubCompEntity entity) {
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0);
        MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
        // Returned as a plain MqttMessage, since Netty has no dedicated PUBCOMP class; its type
        // comes from the fixed header.
        return new MqttMessage(header, varHeader);
    }
}
