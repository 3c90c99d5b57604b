/*
 * Implements the remote publish calls on top of the shared MQTTCache and the PublishObservable
 * singleton.
 */
package cool.taomu.software.fig.mqtt.broker.impl;

import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IPublishObserver;
import cool.taomu.software.fig.utils.RuntimeStateUtils;

public class RpcPublish implements IRpcPublish {

	private MQTTCache cache = MQTTCache.getInstance();

	@Override
	public void publish(MessageEntity msg) {
		// Must run before start, which loads the message stored under this same key; with MESSAGE
		// type every registered observer receives it.
		cache.store("RPCPublish", msg);
		PublishObservable.getInstance().start("RPCPublish", IPublishObserver.Type.MESSAGE); 
	}

	@Override
	public void refreshRetain() {
		cache.refreshRetain();
	}

	@Override
	public RuntimeStateUtils.RuntimeState getRuntimeState() {
		RuntimeStateUtils rsu = new RuntimeStateUtils();
		return rsu.getRuntimeState();
	}
}
