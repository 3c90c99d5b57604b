/*
 * Runs an MQTT broker over Netty TCP and, alongside it, an RPC server, each as a task handed to
 * CommonUtils.exec. start obtains the broker from FigClassLoaderManage so that the handler field
 * is injected. startTcpServer then builds each accepted connection's pipeline: optional TLS, a
 * 60-second read-idle check, the MQTT encoder and decoder, and finally the handler. Both event
 * loop groups are created in the constructor and shut down by a JVM shutdown hook. Address, port
 * and the TLS flag come from the configuration loaded when the object is created.
 */
package cool.taomu.software.fig.mqtt.broker;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.configure.ConfigureManage;
import cool.taomu.software.fig.configure.entity.ConfigureEntity;
import cool.taomu.software.fig.mqtt.broker.inter.MQTTSslHandler;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;
import cool.taomu.software.fig.rpc.RpcServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.Future;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTBroker {
	
	private static final Logger LOG = LoggerFactory.getLogger(MQTTBroker.class);
	
	private NioEventLoopGroup selectGroup;
	private NioEventLoopGroup ioGroup;
	
	/**
	 * FigClassLoaderManage fills this with an MQTTHandler; the constructor never sets it, which is
	 * why start gets the broker through getBean.
	 */
	@FigClassLoaderManage.Autowired(MQTTHandler.class)
	private ChannelInboundHandlerAdapter handler;
	
	private final ConfigureEntity config = ConfigureManage.loadConfig();
	
	
	public MQTTBroker() {
		// The accept group gets one thread per core and the IO group two per core, so 4 cores give
		// 4 and 8 threads.
		int coreNumber = Runtime.getRuntime().availableProcessors();
		this.selectGroup = new NioEventLoopGroup(coreNumber);
		this.ioGroup = new NioEventLoopGroup(coreNumber * 2);
	}
	
	public ChannelFuture startTcpServer() {
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(selectGroup, ioGroup)
		.channel(NioServerSocketChannel.class)
		.option(ChannelOption.SO_BACKLOG, 1024)
		.childOption(ChannelOption.TCP_NODELAY, false)
		.option(ChannelOption.SO_REUSEADDR, true)
		.childOption(ChannelOption.SO_KEEPALIVE, false)		
		.childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				final ChannelPipeline pipeline = ch.pipeline();
				boolean useSsl = config.getMqtt().isUseSsl();
				if (useSsl) {
					// TLS is added first so it decrypts the incoming bytes before any later
					// handler, including the MQTT decoder, reads them.
					pipeline.addLast("ssl", MQTTSslHandler.build(ch, config));
				}
				// A reader-idle event fires after 60 seconds with no reads; the zeros turn off the
				// write-idle and all-idle checks.
				IdleStateHandler idleStateHandler = new IdleStateHandler(60, 0, 0);
				pipeline.addLast("idleStateHandler", idleStateHandler);
				pipeline.addLast("mqttEncoder", MqttEncoder.INSTANCE);
				// A maximum of Integer.MAX_VALUE bytes means the decoder does not reject a message
				// for its size below that bound.
				MqttDecoder mqttDecoder = new MqttDecoder(Integer.MAX_VALUE);
				pipeline.addLast("mqttDecoder", mqttDecoder);
				// One handler instance is shared by every channel's pipeline, which Netty accepts
				// only because MQTTHandler is marked Sharable.
				pipeline.addLast("nettyMqttHandler", handler);
			}
		});
		
		//添加一个退出事件
		Runtime runtime = Runtime.getRuntime();
		// Each call to startTcpServer registers one more hook; every hook shuts both groups down
		// gracefully when the JVM exits.
		runtime.addShutdownHook(new Thread() {
			@Override
			public void run() {
				selectGroup.shutdownGracefully();
				ioGroup.shutdownGracefully();
			}
		});
		
		LOG.info("启动MQTT代理服务 ip: {} port: {}", config.getMqtt().getIp(), config.getMqtt().getPort());			
		try {
			// sync waits only for the bind, not for the server to close, and rethrows a failed
			// bind; sneakyThrow passes it on unchecked.
			return bootstrap.bind(config.getMqtt().getIp(), config.getMqtt().getPort()).sync();
		} catch (Exception e) {
			throw Exceptions.sneakyThrow(e);
		}
		
	}
	
	
	/**
	 * Only the RPC task's Future is returned; the broker task's Future is dropped, so
	 * startTcpServer's outcome is not visible through it.
	 */
	public static Future<?> start() {
		Runnable task = () -> {
			FigClassLoaderManage fig = new FigClassLoaderManage();
			MQTTBroker mqtt = (MQTTBroker) fig.getBean(MQTTBroker.class);
			mqtt.startTcpServer();
		};
		CommonUtils.exec(task);
		
		Runnable rpcTask = () -> {
			RpcServer.start();
		};
		return CommonUtils.exec(rpcTask);
	}
	
	public static void main(String[] args) {
		MQTTBroker.start();
	}
	
}
