/*
 * Builds the reply that MQTTPingReq returns for a PINGREQ.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Builds a PINGRESP, which has no content; the argument is ignored.
 */
public class MQTTPingResp implements IResponse<Object> {
    @Override
    public MqttMessage response(Object entity) {
        // A PINGRESP is only a fixed header, so a bare MqttMessage with no variable header or
        // payload is enough; Netty computes the length.
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
        return new MqttMessage(header);
    }
}
