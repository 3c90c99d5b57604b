/*
 * Turns a ConnackEntity into Netty's MQTT CONNACK message, sent in answer to a CONNECT.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.ConnackEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Builds a CONNACK with the entity's return code and session-present flag.
 */
public class MQTTConnack implements IResponse<ConnackEntity> {
    @Override
    public MqttMessage response(ConnackEntity entity) {
        // CONNACK has no QoS, DUP or retain; the remaining length 0 is not used by Netty's
        // encoder, which works out the size itself.
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
        // entity must not be null, since getCode and isSessionPresent are read directly.
        MqttConnAckVariableHeader varHeader =
            new MqttConnAckVariableHeader(entity.getCode(), entity.isSessionPresent());
        return new MqttConnAckMessage(header, varHeader);
    }
}
