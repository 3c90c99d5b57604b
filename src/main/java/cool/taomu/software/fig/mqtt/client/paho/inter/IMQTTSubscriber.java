/*
 * Runnable contract for an MQTT receiver, adding a subscriber() step.
 */
package cool.taomu.software.fig.mqtt.client.paho.inter;

/**
 * MQTT接收者
 */
public interface IMQTTSubscriber extends Runnable{
	public void subscriber();
}
