/*
 * Runs the RPC server: a Netty server whose connections decode length-framed UTF-8 JSON requests
 * and pass them to one handler. handler is never assigned in this class; it carries the Autowired
 * annotation naming RpcServerHandler, and start obtains the server through
 * FigClassLoaderManage.getBean. The bind address and port come from the loaded configuration, and
 * startRpcServer blocks for as long as the server runs.
 */
package cool.taomu.software.fig.rpc;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.configure.ConfigureManage;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import lombok.val;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServer {
	private final Logger LOG = LoggerFactory.getLogger(RpcServer.class);
	private NioEventLoopGroup selectGroup;
	private NioEventLoopGroup ioGroup;
	@FigClassLoaderManage.Autowired(RpcServerHandler.class)
	private ChannelInboundHandlerAdapter handler;

	public RpcServer() {
		int coreNumber = Runtime.getRuntime().availableProcessors();
		// Accepting uses one thread per core and connection I/O twice that, e.g. 4 cores give 4
		// and 8 threads.
		selectGroup = new NioEventLoopGroup(coreNumber);
		ioGroup = new NioEventLoopGroup(coreNumber * 2);
	}

	/**
	 * The longest request a peer may send, a published message as JSON among them; a longer one
	 * closes the connection.
	 */
	static final int MAX_FRAME_LENGTH = 64 * 1024 * 1024;

	public ChannelFuture startRpcServer() {
		try {
			var serverBootstrap = new ServerBootstrap();
			serverBootstrap = serverBootstrap.group(selectGroup, ioGroup);
			serverBootstrap = serverBootstrap.channel(NioServerSocketChannel.class);
			serverBootstrap.childHandler(new ChannelInitializer<Channel>() {
				@Override
				protected void initChannel(Channel ch) throws Exception {
					val pipeline = ch.pipeline();
					// Same 4-byte length framing as RpcClient, but frames are capped by
					// MAX_FRAME_LENGTH.
					val frameDecoder = new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4);
					pipeline.addLast("frameDecoder", frameDecoder);
					val frameEncoder = new LengthFieldPrepender(4);
					pipeline.addLast("frameEncoder", frameEncoder);
					val decoder = new StringDecoder(CharsetUtil.UTF_8);
					pipeline.addLast("decoder", decoder);
					val encoder = new StringEncoder(CharsetUtil.UTF_8);
					pipeline.addLast("encoder", encoder);
					// The same handler instance is added to every connection's pipeline, which
					// Netty allows only for a handler marked Sharable.
					pipeline.addLast("handler", handler);
				}
			});

			val runtime = Runtime.getRuntime();
			// A new hook is registered on each call, shutting both groups down when the JVM exits.
			runtime.addShutdownHook(new Thread() {
				@Override
				public void run() {
					// 关闭引用
					selectGroup.shutdownGracefully();
					ioGroup.shutdownGracefully();
				}
			});
			
			val config = ConfigureManage.loadConfig();
			this.LOG.info("启动RPC服务 ip: {} port: {}", config.getRpc().getIp(), config.getRpc().getPort());
			
			// bind waits until the socket is listening; waiting on the close future then keeps
			// this thread here until the server channel closes.
			val f = serverBootstrap.bind(config.getRpc().getIp(), config.getRpc().getPort()).sync();
			return f.channel().closeFuture().sync();
		} catch (final Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	public static ChannelFuture start() {
		val fig = new FigClassLoaderManage();
		val rpc = (RpcServer) fig.getBean(RpcServer.class);
		return rpc.startRpcServer();
	}
}
