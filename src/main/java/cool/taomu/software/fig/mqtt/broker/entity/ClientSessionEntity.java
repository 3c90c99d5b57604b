/*
 * Per-connection record that pairs a client id with its Netty channel context and clean-session
 * flag, plus a counter for the packet ids of messages the broker sends to that client.
 */
package cool.taomu.software.fig.mqtt.broker.entity;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * A connected client: its id, its channel and whether it asked for a clean session.
 */
@Accessors
@ToString
public class ClientSessionEntity {

	private String clientId;

	private ChannelHandlerContext ctx;

	private boolean cleanStatus;

	// 最后一次发出的消息id
	private final AtomicInteger messageId = new AtomicInteger(0);

	/**
	 * 生成消息id，1..65535 循环
	 */
	public int generateMessageId() {
		// updateAndGet is atomic, so concurrent callers get distinct ids until the counter wraps.
		// Example: from 0 the first call returns 1; when the last id was 65535 the next is 1,
		// skipping 0, which MQTT does not allow as a packet id.
		return messageId.updateAndGet(id -> id >= 65535 ? 1 : id + 1);
	}

	@Pure
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Pure
	public ChannelHandlerContext getCtx() {
		return ctx;
	}

	public void setCtx(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}

	@Pure
	public boolean isCleanStatus() {
		return cleanStatus;
	}

	public void setCleanStatus(boolean cleanStatus) {
		this.cleanStatus = cleanStatus;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("clientId", clientId);
		b.add("cleanStatus", cleanStatus);
		return b.toString();
	}
}
