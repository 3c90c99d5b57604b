/*
 * Handles a PINGREQ by logging the client and answering with one PINGRESP taken from the injected
 * response builder.
 */
package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.mqtt.broker.impl.response.MQTTPingResp;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.Collections;
import java.util.List;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTPingReq implements IRequest {
    private final Logger LOG = LoggerFactory.getLogger(MQTTPingReq.class);

    /**
     * Filled only when the handler is built through FigClassLoaderManage.getBean; an instance made
     * with new keeps it null and request then throws.
     */
    @FigClassLoaderManage.Autowired(MQTTPingResp.class)
    private IResponse<?> pingResp;

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        // The client id is used for the log line only.
        String clientId = CommonUtils.getClientId(ctx.channel());
        LOG.debug("执行了MQTT PingEq 命令 : " + clientId);
        //ping resp
        final MqttMessage response = pingResp.response(null);
        // The returned list holds exactly one message and cannot be changed by the caller.
        return Collections.<MqttMessage>unmodifiableList(CollectionLiterals.<MqttMessage>newArrayList(response));
    }
}
