package cool.taomu.software.fig.mqtt.broker.inter;

import cool.taomu.software.fig.mqtt.broker.entity.ClientSessionEntity;

/**
 * MQTT session management
 * 
 *
 */
public interface MQTTSession {
    /**
     * Keyed by clientId, the same key load takes.
     */
    void store(String clientId, ClientSessionEntity session);

    /**
     * 
     * @return the ClientSession for clientId.
     */
    ClientSessionEntity load(String clientId);
}
