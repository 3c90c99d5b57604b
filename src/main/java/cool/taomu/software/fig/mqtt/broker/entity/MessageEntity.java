/*
 * Holds one published message as it moves through the broker: sender, ids, QoS, topic, flags and
 * payload bytes. Publish and PublishObservable copy it with SerializationUtils.clone, so each copy
 * loses the transient senderChannel and ackMsgId. Those callers put senderChannel back, and
 * Publish sets ackMsgId on its QoS 2 copy.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class MessageEntity implements Serializable {
	//发送方Channel
	private transient Channel senderChannel;

	//发送方id
	private String senderId;

	// 消息id
	private int msgId;

	// QoS 2: the id by which the client that holds this copy acknowledges it; relay state, not
	// stored, like senderChannel
	private transient int ackMsgId;

	// 消息级别
	private MqttQoS qos;

	// 消息发送主题
	private String topic;

	//副本
	private boolean dup;

	// 是否保持消息
	private boolean retain = false;

	// 消息发送方式
	private Integer type;

	// 消息内容
	private byte[] payload;

	/**
	 * Fills payload from a Netty ByteBuf through CommonUtils.readBytesFromByteBuf and returns the
	 * same array that was stored, so callers can use the bytes without calling getPayload.
	 */
	public byte[] setPayload(ByteBuf bbuf) {
		this.payload = CommonUtils.readBytesFromByteBuf(bbuf);
		return this.payload;
	}

	@Pure
	public Channel getSenderChannel() {
		return senderChannel;
	}

	public void setSenderChannel(Channel senderChannel) {
		this.senderChannel = senderChannel;
	}

	@Pure
	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	@Pure
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	/**
	 * ackMsgId is 0 on a new or cloned entity until setAckMsgId is called, because transient
	 * fields are not serialized.
	 */
	@Pure
	public int getAckMsgId() {
		return ackMsgId;
	}

	public void setAckMsgId(int ackMsgId) {
		this.ackMsgId = ackMsgId;
	}

	@Pure
	public MqttQoS getQos() {
		return qos;
	}

	public void setQos(MqttQoS qos) {
		this.qos = qos;
	}

	@Pure
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	@Pure
	public boolean isDup() {
		return dup;
	}

	public void setDup(boolean dup) {
		this.dup = dup;
	}

	@Pure
	public boolean isRetain() {
		return retain;
	}

	public void setRetain(boolean retain) {
		this.retain = retain;
	}

	@Pure
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	@Pure
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	@Override
	@Pure
	public String toString() {
		// senderChannel and ackMsgId are left out of the text, so two messages from different
		// channels can print alike.
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("senderId", senderId);
		b.add("msgId", msgId);
		b.add("qos", qos);
		b.add("topic", topic);
		b.add("dup", dup);
		b.add("retain", retain);
		b.add("type", type);
		b.add("payload", payload);
		return b.toString();
	}

}
