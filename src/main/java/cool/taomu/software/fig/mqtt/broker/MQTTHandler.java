/*
 * Receives decoded MQTT messages from the Netty pipeline and looks up the request object for each
 * message's type in MQTTConfig. It runs that request as a task through CommonUtils.exec and writes
 * back every non-null reply the request returns. Null messages, and messages that failed decoding,
 * close the connection.
 */
package cool.taomu.software.fig.mqtt.broker;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class MQTTHandler extends ChannelInboundHandlerAdapter {
	
	private final Logger LOG = LoggerFactory.getLogger(MQTTHandler.class);

	@FigClassLoaderManage.Autowired
	private MQTTConfig mqttConfig;
	
	
	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object obj) {
		
		// 初始化数据
		mqttConfig.init();
		final MqttMessage mqttMessage = (MqttMessage) obj;
		if (mqttMessage != null && mqttMessage.decoderResult().isSuccess()) {

			final MqttMessageType messageType = mqttMessage.fixedHeader().messageType();
			// Types without an entry, such as UNSUBSCRIBE, give null here; the lookup runs on the
			// event loop, and the request runs later in the task.
			IRequest msg = mqttConfig.getMqttTypes().get(messageType.name());
			LOG.debug("收到请求类型：{}",messageType.name());

			Runnable task = () -> {
				List<MqttMessage> msgs = msg.request(ctx, mqttMessage);
				Consumer<MqttMessage> writeResponse = (r) -> {ctx.writeAndFlush(r); };
				
				// Null replies are skipped. The writes come from the task's thread, and Netty
				// hands a write from outside the event loop over to the channel's loop.
				IterableExtensions.filterNull(msgs).forEach( writeResponse );				
			};
			CommonUtils.exec(task);
		} else {
			ctx.close();
		}
		
	}

}
