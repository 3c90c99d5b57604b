package cool.taomu.software.fig.mqtt.broker.impl;

import com.google.common.collect.ArrayListMultimap;

import cool.taomu.software.fig.mqtt.broker.MQTTCache;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.inter.IPublishObserver;
import cool.taomu.software.fig.mqtt.utils.CommonUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton registry. observers is static and can hold several observers per key.
 */
public final class PublishObservable {

	private Logger LOG = LoggerFactory.getLogger(PublishObservable.class);

	private static final ArrayListMultimap<String, IPublishObserver> observers = ArrayListMultimap.create();

	private static final PublishObservable instance = new PublishObservable();

	// 缓存
	private MQTTCache cache = MQTTCache.getInstance();

	/**
	 * 单例
	 */
	private PublishObservable() {
	}

	/**
	 * 单例
	 */
	public static synchronized PublishObservable getInstance() {
		return instance;
	}

	/**
	 * 注册 观察者
	 * 
	 * @param arg
	 */
	public synchronized void register(String key, IPublishObserver arg) {
		LOG.info("register :" + key);
		observers.put(key, arg);
	}

	/**
	 * 卸载观察者
	 * 
	 * @param key
	 */
	public synchronized void unregister(String key) {
		LOG.info("unregister :" + key);
		// Drops every observer under key. The size logged afterwards counts all remaining
		// observers across all keys.
		observers.removeAll(key);
		LOG.info("unregister :" + observers.size());
	}

	public void start(String clientId, IPublishObserver.Type type) {
		// the lock register and unregister take, so that no observer is removed mid-iteration
		synchronized (this) {
			LOG.info("observers number : {}",observers.size());
			// A Vector is used because it is Serializable, so every observer can get its own deep
			// copy below and cannot see what another observer does to its list.
			Vector<MessageEntity> messages = new Vector<MessageEntity>();
			// 主题变化
			if (type.equals(IPublishObserver.Type.RETAIN)) {
				HashSet<MessageEntity> retains = cache.loadRetain();
				LOG.info("rateins 消息数 : {}",retains.size());
				messages.addAll(retains);
			}

			// 消息变化
			if (type.equals(IPublishObserver.Type.MESSAGE)) {
				MessageEntity loaded = cache.loadMessage(clientId);
				messages.addAll(Collections.unmodifiableList(CollectionLiterals.<MessageEntity>newArrayList(loaded)));
			}

			observers.forEach((k, v) -> {
				// retained messages go only to the client that has just subscribed
				if (type.equals(IPublishObserver.Type.RETAIN) && !k.equals(clientId)) {
					return;
				}
				// The clones are made while that lock is held. senderChannel is
				// transient, so each copy gets the sender's channel back. CommonUtils.exec
				// receives each update call.
				List<MessageEntity> copies = SerializationUtils.clone(messages);
				for (int i = 0; i < copies.size(); i++) {
					if (copies.get(i) != null) {
						copies.get(i).setSenderChannel(messages.get(i).getSenderChannel());
					}
				}
				CommonUtils.exec(() -> v.update(copies, type));
			});

		}

	}
}
