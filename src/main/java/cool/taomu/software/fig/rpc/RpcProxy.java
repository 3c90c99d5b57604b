/*
 * Builds a dynamic proxy for an IRpc interface whose every method call runs on a remote server.
 * Each invocation creates and configures an RpcClient, sends the call to the class named by the
 * interface's Rpc annotation, and returns the value that the client's callback stored in a shared
 * result holder.
 */
package cool.taomu.software.fig.rpc;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import cool.taomu.software.fig.classloader.FigClassLoader;
import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.rpc.annotation.Rpc;
import cool.taomu.software.fig.rpc.entity.RpcResultEntity;
import cool.taomu.software.fig.rpc.inter.Callback;
import cool.taomu.software.fig.rpc.inter.IRpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import lombok.val;

public class RpcProxy {
	public static <T> T getInstance(String ip, Class<? extends IRpc> zlass) {
		// Port 32768 is used when none is given.
		return RpcProxy.getInstance(ip, 32768, zlass);
	}
	
	public static <T> T getInstance(String ip, Integer port, Class<? extends IRpc> zlass) {
		val systemClassLoader = FigClassLoader.getSystemClassLoader();		
		val proxyInstance = Proxy.newProxyInstance(systemClassLoader, 
				new Class[] {zlass}, 
				new InvocationHandler() {
					@Override
					public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
						// Filled by the callback on the client's event-loop thread; read below
						// only after send has returned.
						val results = new RpcResultEntity<T>();
						val fig = new FigClassLoaderManage();
						val client = (RpcClient) fig.getBean(RpcClient.class);
						client.setIp(ip);
						client.setPort(port);
						client.init(new Callback<T>() {
							@Override
							public void call(RpcResultEntity<T> value) {
								results.setResult(value.getResult());
							}
						});
						
						final Rpc ann = zlass.getAnnotation(Rpc.class);
						if(ann == null) {
							throw new Throwable("接口未定义Rpc注解");
						}
						// The remote call targets the class in the annotation, not the proxied
						// interface, and passes the proxy's arguments as they are.
						client.send(ann.value(), method.getName(), args);

						val result = results.getResult();
						// Gson decodes a generic object result as a LinkedTreeMap, so it is
						// written back to JSON and parsed into the method's declared return type;
						// other values are returned as decoded.
						if(result instanceof LinkedTreeMap<?,?>) {
							return new Gson().fromJson(new Gson().toJson(results.getResult()), method.getReturnType());
						}else {
							return results.getResult();
						}
					}
				}
		);
		return (T) proxyInstance;
	}	
}
