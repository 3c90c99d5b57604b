/*
 * Runtime-retained annotation for classes, readable by reflection. It carries client settings with
 * defaults: keepAlive 20, timeout 10 and cleanSession false.
 */
package cool.taomu.software.fig.mqtt.client.paho.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MqttClient {
	int keepAlive() default 20;

	int timeout() default 10;

	boolean cleanSession() default false;
}
