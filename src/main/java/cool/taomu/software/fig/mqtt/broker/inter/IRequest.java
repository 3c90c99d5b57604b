package cool.taomu.software.fig.mqtt.broker.inter;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import java.util.List;

/*
 * 请求，数据的入口
 */
public interface IRequest {

	/**
	 * 
	 * @param message
	 *            来自客户端的消息数据。
	 */
	List<MqttMessage> request(ChannelHandlerContext ctx, MqttMessage message);

}
