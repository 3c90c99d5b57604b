package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.PubRelEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Builds a PUBREL that carries only the entity's packet id; its fixed header has the flags 0010
 * (QoS 1) that MQTT requires of a PUBREL.
 */
public class MQTTPubRel implements IResponse<PubRelEntity> {
    @Override
    public MqttMessage response(PubRelEntity entity) {
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 0);
        MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
        return new MqttMessage(header, varHeader);
    }
}
