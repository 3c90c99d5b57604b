/*
 * Converts a PublishEntity into Netty's MqttPublishMessage: qos and dup go into the fixed header,
 * topic and packet id into the variable header.
 */
package cool.taomu.software.fig.mqtt.broker.impl.response;

import cool.taomu.software.fig.mqtt.broker.entity.PublishEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;

/**
 * Builds the PUBLISH that delivers a message to a subscriber.
 */
public class MQTTPublish implements IResponse<PublishEntity> {
    @Override
    public MqttMessage response(PublishEntity entity) {
        // Retain is false in every PUBLISH built here.
        MqttFixedHeader header =
            new MqttFixedHeader(MqttMessageType.PUBLISH, entity.isDup(), entity.getQos(), false, 0);
        MqttPublishVariableHeader varHeader =
            new MqttPublishVariableHeader(entity.getTopicName(), entity.getMessageId());
        // wrappedBuffer shares the payload array without copying it.
        return new MqttPublishMessage(header, varHeader, Unpooled.wrappedBuffer(entity.getPayload()));
    }
}
