/*
 * Builds a PUBREC for the entity's packet id; unlike the other acknowledgements here, its dup flag
 * is taken from the entity.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.PubRecEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

public class MQTTPubRec implements IResponse<PubRecEntity> {
    @Override
    public MqttMessage response(PubRecEntity entity) {
        // Unboxed into the header's boolean, so a null from getIsDup throws a
        // NullPointerException.
        Boolean isDup = entity.getIsDup();
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.PUBREC, isDup, MqttQoS.AT_MOST_ONCE, false, 0);
        MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(entity.getMessageId());
        return new MqttMessage(header, varHeader);
    }
}
