package cool.taomu.software.fig.mqtt.broker.inter;

import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 包装消息数据.
 *
 */

public interface IResponse<T> {
    /**
     * 
     * @return 请注意，如果不需要发送回应消息，则返回一个{@code null}.
     */
    MqttMessage response(T t);
}
