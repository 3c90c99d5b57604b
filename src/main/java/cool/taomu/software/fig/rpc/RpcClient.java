/*
 * Sends one reflective method call to a remote RPC server and hands the decoded reply to a
 * callback. init must run first: it builds the Bootstrap whose pipeline frames each message with a
 * 4-byte length, converts between bytes and UTF-8 JSON text, and parses each reply as an
 * RpcResultEntity for the Callback. send then picks the target method, wraps it in an RpcEntity,
 * connects to ip and port, writes the JSON and blocks until the connection closes, so ip and port
 * must be set before send.
 */
package cool.taomu.software.fig.rpc;

import com.google.common.base.Objects;
import com.google.gson.Gson;

import cool.taomu.software.fig.rpc.entity.RpcEntity;
import cool.taomu.software.fig.rpc.entity.RpcResultEntity;
import cool.taomu.software.fig.rpc.inter.Callback;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.lang.reflect.Method;
import java.util.Arrays;

import lombok.val;

import org.apache.commons.lang3.ClassUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class RpcClient {
	/**
	 * A single event-loop thread serves the one connection each send opens.
	 */
	private final NioEventLoopGroup clientGroup = new NioEventLoopGroup(1);
	private Bootstrap boot;
	private String ip;
	private Integer port;

	public Bootstrap init(Callback<?> callback) {
		this.boot = new Bootstrap();
		this.boot.group(clientGroup).channel(NioSocketChannel.class);		
		this.boot.option(ChannelOption.TCP_NODELAY, true);
		return this.boot.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(final SocketChannel ch) throws Exception {
				final ChannelPipeline pipeline = ch.pipeline();
				// Length field at offset 0, 4 bytes long, stripped from the frame: a 2-byte body
				// "{}" arrives as 00 00 00 02 followed by the body and leaves as just "{}". This
				// layout must match the server's pipeline.
				val frameDecoder = new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4);
				pipeline.addLast("frameDecoder",frameDecoder);
				val frameEncoder = new LengthFieldPrepender(4);
				pipeline.addLast("frameEncoder",frameEncoder);
				val decoder = new StringDecoder(CharsetUtil.UTF_8);
				pipeline.addLast("decoder", decoder);
				val encoder = new StringEncoder(CharsetUtil.UTF_8);
				pipeline.addLast("encoder", encoder);
				// Inbound data passes frameDecoder then decoder, so msg here is one complete JSON
				// string; outbound strings pass encoder then frameEncoder.
				pipeline.addLast("handler", new ChannelInboundHandlerAdapter() {
					@Override
					public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
						val gson = new Gson();
						val result = gson.fromJson((String) msg, RpcResultEntity.class);
						callback.call(result);
					}

					@Override
					public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
						// Closing the channel completes the close future that send waits on, so a
						// failed reply still lets send return.
						cause.printStackTrace();
						ctx.close();
					}
				});
			}
		});
	}

	public ChannelFuture send(Class<?> zlass, String methodName, Object[] args) {
		try {
			// of overloaded methods, the one whose parameters take these arguments
			val method = IterableExtensions.findFirst(Arrays.asList(zlass.getDeclaredMethods()), (Method m)->{
				return Objects.equal(m.getName(), methodName)
						&& ClassUtils.isAssignable(ClassUtils.toClass(args), m.getParameterTypes(), true);
			});
			// The return and parameter types sent come from this declared method, and the server
			// looks the method up by exactly these types.
			val returnType = method.getReturnType();

			val parameterTypes = method.getParameterTypes();
			val rpc = new RpcEntity(zlass, methodName, returnType, parameterTypes, args);
			val f = boot.connect(this.ip, this.port).sync();
			val gson = new Gson();
			val result = gson.toJson(rpc);
			f.channel().writeAndFlush(result);
			// Blocks until the server closes the connection, which RpcServerHandler does right
			// after writing the reply, so the callback has run by the time send returns.
			return f.channel().closeFuture().sync();
		} catch (final Throwable e) {
			throw Exceptions.sneakyThrow(e);
		} finally {
			// The event loop is shut down after every send, so one client instance carries one
			// call.
			clientGroup.shutdownGracefully();
		}
	}

	@Pure
	public NioEventLoopGroup getClientGroup() {
		return this.clientGroup;
	}

	@Pure
	public Bootstrap getBoot() {
		return this.boot;
	}

	public void setBoot(final Bootstrap boot) {
		this.boot = boot;
	}

	@Pure
	public String getIp() {
		return this.ip;
	}

	public void setIp(final String ip) {
		this.ip = ip;
	}

	@Pure
	public Integer getPort() {
		return this.port;
	}

	public void setPort(final Integer port) {
		this.port = port;
	}
}
