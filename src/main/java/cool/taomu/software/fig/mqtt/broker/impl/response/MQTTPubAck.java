/*
 * Builds the PUBACK for a QoS 1 publish from a PubAckEntity: fixed header flags all clear, and the
 * variable header holds only the packet id.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.PubAckEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

public class MQTTPubAck implements IResponse<PubAckEntity> {
    @Override
    public MqttMessage response(PubAckEntity entity) {
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        // The id must be the one taken from the PUBLISH being acknowledged, because the client
        // matches the PUBACK by it.
        MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
        return new MqttPubAckMessage(header, varHeader);
    }
}
