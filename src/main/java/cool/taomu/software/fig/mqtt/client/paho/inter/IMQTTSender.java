/*
 * Contract for publishing one MQTT message described by a SenderEntity.
 */
package cool.taomu.software.fig.mqtt.client.paho.inter;

import cool.taomu.software.fig.mqtt.client.paho.entity.SenderEntity;

/**
 * MQTT发送者
 */
public interface IMQTTSender {
	public void publish(SenderEntity entity);
}
