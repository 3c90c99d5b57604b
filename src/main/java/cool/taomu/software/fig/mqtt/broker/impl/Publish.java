package cool.taomu.software.fig.mqtt.broker.impl;

import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.entity.PublishEntity;
import cool.taomu.software.fig.mqtt.broker.entity.TopicEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IPublishObserver;
import cool.taomu.software.fig.mqtt.broker.inter.IResponse;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One observer per subscription. It keeps the subscriber's topic filter and the callback that
 * turns a PublishEntity into the outgoing message.
 */
@Accessors
public class Publish implements IPublishObserver {
	private final Logger LOG = LoggerFactory.getLogger(Publish.class);

	// 缓存
	private MQTTCache cache = MQTTCache.getInstance();

	// 主题信息
	private TopicEntity topic;

	// 客户端订阅的主题对应的回调
	private IResponse<PublishEntity> response;
	
	
	/**
	 * Shared by all instances. number takes the counter value right after the increment, so the
	 * first Publish built gets 1.
	 */
	private static AtomicInteger count = new AtomicInteger(0);

	private int number = 0;
	
	
	public Publish(TopicEntity topic, IResponse<PublishEntity> response) {
		number = count.incrementAndGet();
		this.topic = topic;
		this.response = response;
	}

	@Override
	public void update(java.util.List<MessageEntity> messages,IPublishObserver.Type type) {
		publishMessage(messages,type);
	}

	private void publishMessage(java.util.List<MessageEntity> messages, IPublishObserver.Type type) {
		try{
			// Null messages are skipped. An Exception thrown for one message ends the whole
			// forEach and is only logged at debug level, so the messages after it in this call are
			// not delivered.
			IterableExtensions.filterNull(messages).forEach(msg -> {
			Perl5Util p5 = new Perl5Util();
			// 将订阅主题的 + 和 # 通配符转换为正则表达式
			String subTopicName = toTopicPattern(topic.getName());
			LOG.info("订阅者id : {},  Topic : {}",topic.getClientId(),subTopicName);
			// The outer slashes are Perl5 delimiters. toTopicPattern escapes every slash inside
			// the filter so that none of them ends the expression early. ^ and $ make the filter
			// match the whole topic, not a part of it.
			boolean match = p5.match("/^" + subTopicName + "$/", msg.getTopic());
			if (match) {
				LOG.info("匹配到订阅 ： {}",subTopicName);
				// 使用最小的QOS
				int qos = msg.getQos().value();
				int minQos = CommonUtils.getQos(qos, topic.getQos());
				// These asserts throw AssertionError, which is not an Exception, so the catch
				// below does not stop it.
				ClientSessionEntity clientSession = cache.loadSession(topic.getClientId());
				Assert.assertNotNull(clientSession);
				// The message id comes from the subscriber's session, not from msg.getMsgId().
				int messageId = clientSession.generateMessageId();
				// 如果QOS 级别为2 缓存正在处理的QOS2消息
				if (minQos == 2) {
					// Only QoS 2 deliveries are stored, as a deep copy independent of msg. The
					// channel is transient and does not survive the clone, so it is copied back by
					// hand.
					MessageEntity cloneMsg = SerializationUtils.clone(msg);
					cloneMsg.setSenderChannel(msg.getSenderChannel());
					// the subscriber acknowledges this copy with the id it receives it under
					cloneMsg.setAckMsgId(messageId);
					cache.storeQoS2Message(topic.getClientId(), cloneMsg);
				}
				Assert.assertNotNull(topic);
				Assert.assertNotNull(topic.getName());
				Assert.assertNotNull(msg);
				byte[] payload = msg.getPayload();
				// Decoded with the platform default charset. The result is used only for the log
				// line.
				String payloadText = new String(payload);
				LOG.info("订阅者id : {},  Topic : {}, 发送 ： {}",topic.getClientId(),subTopicName,payloadText);
				// dup is always false here.
				PublishEntity entity = new PublishEntity(MqttQoS.valueOf(minQos), msg.getTopic(), messageId, msg.getPayload(), false);
				clientSession.getCtx().writeAndFlush(response.response(entity));
			}
		});
		}catch(Exception ex){
			LOG.debug("publishMessage 方法出现错误 : ",ex);
		}
		
	}

	/**
	 * Builds a regex from a topic filter. Example: "a/+/c" gives a\/[a-zA-Z]?[a-zA-Z0-9]+\/c. A
	 * '+' level matches only letters and digits, and '#' also allows '/'.
	 */
	private static String toTopicPattern(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// The start of the filter begins a level, as a '/' does.
			char previous = i > 0 ? name.charAt(i - 1) : '/';
			if (c == '+' && previous == '/') {
				sb.append("[a-zA-Z]?[a-zA-Z0-9]+");
				// A '+' or '#' that does not begin a level falls through and is escaped as a
				// literal.
			} else if (c == '#' && previous == '/') {
				sb.append("[a-zA-Z]?([a-zA-Z0-9\\/]*)");
			} else if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				// Every character that is not a letter or digit is escaped, so '.' or '$' in a
				// filter match only themselves.
				sb.append('\\').append(c);
			}
		}
		return sb.toString();
	}

	@Pure
	public Logger getLOG() {
		return LOG;
	}

	@Pure
	public MQTTCache getCache() {
		return cache;
	}

	public void setCache(MQTTCache cache) {
		this.cache = cache;
	}

	@Pure
	public TopicEntity getTopic() {
		return topic;
	}

	public void setTopic(TopicEntity topic) {
		this.topic = topic;
	}

	@Pure
	public IResponse<PublishEntity> getResponse() {
		return response;
	}

	public void setResponse(IResponse<PublishEntity> response) {
		this.response = response;
	}

	@Pure
	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

}
