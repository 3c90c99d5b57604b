/*
 * Static helpers shared by the MQTT code: one cached thread pool for background tasks, a
 * per-channel client ID attribute, and small conversions for Netty buffers, MQTT message IDs, QoS
 * and remote addresses. The pool is created when the class loads and runs tasks until shutdown is
 * called.
 */
package cool.taomu.software.fig.mqtt.utils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.util.AttributeKey;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import lombok.val;

@SuppressWarnings("all")
public class CommonUtils {
	/**
	 * 客户端ID属性
	 */
	private final static AttributeKey<String> clientIdAttr = AttributeKey.valueOf("CLIENT_ID");
	
	/**
	 * 共通线程池
	 */
	private static ExecutorService exec = 
			Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					return new Thread(r);
				}
			}
		);
	
	/**
	 * 提交线程池
	 */
	public static Future<?> exec(final Runnable r) {
		// Tasks submitted after shutdown are rejected with RejectedExecutionException.
		return exec.submit(r);
	}
	
	/**
	 * 关闭线程池
	 */
	public static void shutdown() {
		val isShutdown = exec.isShutdown();
		if (!isShutdown) {
			exec.shutdown();
		}
	}
	
	/**
	 * 设置客户端ID
	 */
	public static void setClientId(Channel channel, String clientId) {
		// The ID lives on the channel itself, so it is dropped with the channel; getClientId
		// returns null for a channel that never had one set.
		channel.attr(clientIdAttr).set(clientId);
	}
	
	/**
	 * 获取客户端ID
	 */
	public static String getClientId(Channel channel) {
		return channel.attr(clientIdAttr).get();
	}
	  
	/**
	 * 从ByteBuf读取byte数组
	 */
	public static byte[] readBytesFromByteBuf(ByteBuf byteBuf) {
		// Copies all readable bytes and advances the buffer's reader index past them, so a second
		// call on the same buffer returns an empty array.
		ByteBuffer bb = ByteBuffer.allocate(byteBuf.readableBytes()); 
		byteBuf.readBytes(bb);
		return bb.array();
	}
	
	/**
	 * 从MQTT消息中获取消息ID
	 */
	public static int getMessageId(MqttMessage mqttMessage) {
		val variableHeader = mqttMessage.variableHeader();			
		// The message must carry a message-ID variable header, such as PUBACK or SUBSCRIBE; any
		// other header type fails this cast.
		val varHeader = (MqttMessageIdVariableHeader) variableHeader;
		return varHeader.messageId();
	}

	/**
	 * 获取QOS值 取接收和发送的较小值
	 * @param clientQos
	 * @param serverQos
	 */
	public static int getQos(int clientQos, int serverQos) {
		// The granted QoS is the lower of the two, e.g. client 2 and server 1 gives 1; equal
		// values return serverQos.
		if(clientQos<serverQos) {
			return clientQos;
		} else {
			return serverQos;
		}
	}	
	
	/**
	 * 获取远程终端地址
	 */
	public static String getRemoteAddr(final Channel channel) {
		if (null == channel) {
			return "";
		}
		val remote = channel.remoteAddress();
		val addr = remote != null ? remote.toString() : "";
		if (addr.length() > 0) {
			val index = addr.lastIndexOf("/");
			if (index >= 0) {
				return addr.substring(index + 1);
			}
			return addr;
		}
		return "";
	}	
}
