/*
 * Handles SUBSCRIBE packets: registerTopics checks each topic filter and registers a Publish
 * observer with PublishObservable for each accepted filter. request then starts the RETAIN
 * observers for the client and answers with a SUBACK listing every filter with its granted QoS or
 * a failure code. The sender's client id is read from the channel through CommonUtils.
 */
package cool.taomu.software.fig.mqtt.broker.impl.request;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.mqtt.broker.entity.PublishEntity;
import cool.taomu.software.fig.mqtt.broker.entity.SubAckEntity;
import cool.taomu.software.fig.mqtt.broker.entity.TopicEntity;
import cool.taomu.software.fig.mqtt.broker.impl.Publish;
import cool.taomu.software.fig.mqtt.broker.impl.PublishObservable;
import cool.taomu.software.fig.mqtt.broker.impl.response.MQTTSubAck;
import cool.taomu.software.fig.mqtt.broker.inter.IPublishObserver;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTSubscribe implements IRequest {

    private final Logger LOG = LoggerFactory.getLogger(MQTTSubscribe.class);

    /**
     * Injected by FigClassLoaderManage; builds the SUBACK.
     */
    @FigClassLoaderManage.Autowired(MQTTSubAck.class)
    private IResponse<SubAckEntity> response;
    /**
     * Injected response-side publisher handed to each Publish observer; it is not used by this
     * class directly.
     */
    @FigClassLoaderManage.Autowired(cool.taomu.software.fig.mqtt.broker.impl.response.MQTTPublish.class)
    private IResponse<PublishEntity> publishResp;

    @Override
    public List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        try {
            String clientId = CommonUtils.getClientId(ctx.channel());
            // If the channel has no client id yet, waits 100 ms and reads it once more; the second
            // read may still give null.
            if (clientId == null) {
                Thread.sleep(100);
                clientId = CommonUtils.getClientId(ctx.channel());
            }
            LOG.info("执行了MQTT Subscribe 命令 : " + clientId);
            MqttSubscribeMessage subscribeMessage = (MqttSubscribeMessage) mqttMessage;
            int messageId = subscribeMessage.variableHeader().messageId();
            // The list holds every requested filter, accepted or not, so it is empty only when the
            // packet carried no subscriptions.
            ArrayList<TopicEntity> validTopicList = this.registerTopics(ctx,
                subscribeMessage.payload().topicSubscriptions());
            synchronized (validTopicList) {
                if (validTopicList == null || validTopicList.size() == 0) {
                    LOG.info(String.format("Valid all subscribe topic failure,messageId:%s", messageId));
                    return null;
                }
                SubAckEntity entity = new SubAckEntity(messageId, validTopicList);
                LOG.info(entity.toString());
                // Runs after registerTopics, so the publishers registered for this client just now
                // are already in PublishObservable when RETAIN is started.
                PublishObservable.getInstance().start(clientId, IPublishObserver.Type.RETAIN);
                MqttMessage subAckMessage = response.response(entity);
                return Collections.unmodifiableList(
                    CollectionLiterals.newArrayList(new MqttMessage[]{subAckMessage}));
            }
        } catch (Throwable e) {
            // Rethrows any failure, including a checked InterruptedException from the sleep,
            // without wrapping it.
            throw Exceptions.sneakyThrow(e);
        }
    }

    /**
     * Locks both this handler and the channel context, so registrations for one connection are
     * serialized.
     */
    public synchronized ArrayList<TopicEntity> registerTopics(ChannelHandlerContext ctx, List<MqttTopicSubscription> topics) {
        synchronized (ctx) {
            // The client id is read again here without the retry, so it can be null, and that null
            // is set on each topic and used for registration.
            String clientId = CommonUtils.getClientId(ctx.channel());
            ArrayList<TopicEntity> topicList = new ArrayList<TopicEntity>();
            for (MqttTopicSubscription subscription : topics) {
                String topicName = subscription.topicName();
                int qosValue = subscription.qualityOfService().value();
                TopicEntity topic = new TopicEntity(topicName, qosValue);
                topic.setClientId(clientId);
                Perl5Util p5 = new Perl5Util();
                // Levels are letters and digits or a lone '+', and a lone '#' may end the filter;
                // the first level may not be empty. For example, "home/kitchen", "home/+/temp",
                // "+/kitchen" and "#" match, while "/home" and "home/#/temp" do not.
                boolean matched = p5.match("/^([A-Za-z0-9]+|\\+)(\\/[A-Za-z0-9]*|\\/\\+)*(\\/\\#)?$|^\\#$/", topic.getName());
                // A topic that does not match is still added to the result list, with the failure
                // code 0x80 in place of a QoS, and no publisher is registered for it.
                if (matched) {
                    Publish publish = new Publish(topic, this.publishResp);
                    PublishObservable.getInstance().register(clientId, publish);
                } else {
                    topic.setQos(MqttQoS.FAILURE.value());
                }
                // Example: filters "a/b" at QoS 1 and "/x" at QoS 0 give a list with "a/b" at QoS
                // 1, which is registered, and "/x" with 0x80, which is not.
                topicList.add(topic);
            }
            return topicList;
        }
    }
}
