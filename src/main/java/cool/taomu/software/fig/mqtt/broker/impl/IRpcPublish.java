/*
 * Declares the remote calls for publishing a message, refreshing retained messages and reading
 * runtime state; the @Rpc annotation names RpcPublish as its class.
 */
package cool.taomu.software.fig.mqtt.broker.impl;

import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.rpc.annotation.Rpc;
import cool.taomu.software.fig.rpc.inter.IRpc;
import cool.taomu.software.fig.utils.RuntimeStateUtils;

@Rpc(RpcPublish.class)
public interface IRpcPublish extends IRpc {
	
	/**
	 * 发布消息
	 * @param msg
	 */
	public void publish(MessageEntity msg);
	
	public void refreshRetain();
	
	public RuntimeStateUtils.RuntimeState getRuntimeState();
	
}
