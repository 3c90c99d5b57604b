/*
 * Builds an UNSUBACK that acknowledges an UNSUBSCRIBE by its packet id, as a Netty
 * MqttUnsubAckMessage with all fixed-header flags clear.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.UnSubAckEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;

public class MQTTUnSubAck implements IResponse<UnSubAckEntity> {
    @Override
    public MqttMessage response(UnSubAckEntity entity) {
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        // The id must be the one taken from the UNSUBSCRIBE being answered, because the client
        // matches the UNSUBACK by it.
        MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
        return new MqttUnsubAckMessage(header, varHeader);
    }
}
