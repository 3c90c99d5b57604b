/*
 * Executes one RPC request per connection: parses the JSON RpcEntity, resolves the named instance
 * method by its exact return and parameter types, borrows an instance of the target class from the
 * object pool, invokes the method on it, and writes the result back as a JSON RpcResultEntity
 * before closing the connection. One instance serves all server connections and keeps no
 * per-connection state.
 */
package cool.taomu.software.fig.rpc;

import com.google.gson.Gson;

import cool.taomu.software.fig.objectpool.ObjectPoolFactory;
import cool.taomu.software.fig.rpc.entity.RpcEntity;
import cool.taomu.software.fig.rpc.entity.RpcResultEntity;
import cool.taomu.software.fig.rpc.inter.IRpc;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Vector;

import lombok.Cleanup;
import lombok.val;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class RpcServerHandler extends ChannelInboundHandlerAdapter {
	private final Logger LOG = LoggerFactory.getLogger(RpcServerHandler.class);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			val gson = new Gson();
			val rpcEntity = gson.fromJson((String) msg, RpcEntity.class);
			this.LOG.debug(rpcEntity.toString());
			// only the classes of RPC services are called
			if (!IRpc.class.isAssignableFrom(rpcEntity.getInter())) {
				throw new IllegalArgumentException("not an RPC service: " + rpcEntity.getInter().getName());
			}

			// The lookup fails unless the class has an accessible instance method with exactly
			// these types.
			val methodType = MethodType.methodType(rpcEntity.getReturnType(), rpcEntity.getParameterTypes());
			val methodHandle = MethodHandles.lookup().findVirtual(rpcEntity.getInter(), rpcEntity.getMethodName(),
					methodType);
			val results = new RpcResultEntity<Object>();

			// The count comes from the parameter types, so the arguments array must hold at least
			// that many entries.
			val size = ((List<?>) Conversions.doWrapArray(rpcEntity.getParameterTypes())).size();
			if (size > 0) {
				@Cleanup
				val pool = ObjectPoolFactory.borrowObject(rpcEntity.getInter());
				val args = new Vector<Object>();
				// A handle from findVirtual takes the receiver as its first argument, so the
				// pooled instance goes ahead of the call arguments.
				args.add(pool.getInstance());
				// Gson decodes each argument as a map or a double: turn it into its parameter type
				val parameterTypes = rpcEntity.getParameterTypes();
				for (int i = 0; i < size; i++) {
					args.add(gson.fromJson(gson.toJson(rpcEntity.getArguments()[i]), parameterTypes[i]));
				}
				val res = methodHandle.invokeWithArguments(args);
				results.setResult(res);
			} else {
				@Cleanup
				val pool = ObjectPoolFactory.borrowObject(rpcEntity.getInter());
				val args = new Vector<Object>();
				args.add(pool.getInstance());
				val res = methodHandle.invokeWithArguments(args);
				results.setResult(res);
			}
			val res = gson.toJson(results);
			ctx.writeAndFlush(res);
			// Closing after the reply is what lets the client's send return.
			ctx.close();
		} catch (final Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Exceptions rethrown from channelRead arrive here, so the connection closes without a
		// reply and the client's result stays unset.
		cause.printStackTrace();
		ctx.close();
	}
}
