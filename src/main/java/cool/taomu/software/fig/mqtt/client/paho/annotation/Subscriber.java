package cool.taomu.software.fig.mqtt.client.paho.annotation;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so annotated methods can be found by reflection. topic has no default and must
 * always be given.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Subscriber {

    /**
     * 客户端Id.
     */
    String clientId() default "uuid";

    /**
     * 
     * @return the type of the quality of service to apply to the
     *         messages.  
     */
    MqttQoS qos() default MqttQoS.AT_LEAST_ONCE;

    /**
     * @return the topic parameter to the {@code MqttClient} subscribe method
     */
    String topic();

}
