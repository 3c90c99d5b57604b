/*
 * Handles an MQTT DISCONNECT for the client id that MQTTConnect stored on the channel. The cached
 * session is cleared only if that client connected with clean session set, so a persistent session
 * survives. In every case the client is unregistered from PublishObservable and the channel is
 * closed. null is returned because nothing is written back.
 */
package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.software.fig.mqtt.broker.impl.PublishObservable;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTDisconnect implements IRequest {
    private final Logger LOG = LoggerFactory.getLogger(MQTTDisconnect.class);
    private MQTTCache cache = MQTTCache.getInstance();

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        LOG.info("执行了MQTT Disconnect 命令");
        String clientId = CommonUtils.getClientId(ctx.channel());
        ClientSessionEntity clientSession = this.cache.loadSession(clientId);
        boolean cleanStatus = clientSession.isCleanStatus();
        //清理session
        if (cleanStatus) {
            this.cache.clearSession(clientId);
        }
        PublishObservable.getInstance().unregister(clientId);
        ctx.close();
        return null;
    }
}
