/*
 * Keeps broker state in static, process-wide structures that are reached through one shared
 * instance: first-in-first-out message queues per key, and a table keyed by client id and entry
 * kind whose cells hold sets. On first use, store methods create a cell's set. Later calls either
 * add to that set (retain, QoS2) or replace it with a one-element set (session, will). Load
 * methods take one element, poll a queue, or copy sets into a new HashSet. Clear methods remove a
 * whole cell and return what it held.
 */
package cool.taomu.software.fig.mqtt.broker.inter;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import cool.taomu.software.fig.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.entity.WillEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.MapExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class MQTTCache {
	/**
	 * Created lazily by store and drained one element per loadMessage call.
	 */
	private final static HashMap<String, BlockingQueue<MessageEntity>> map = new HashMap<String, BlockingQueue<MessageEntity>>();
	
	// <ClientId, <CacheType.XXXX.name, Set<Object>>>
	private final static Table<String, String, Set<Object>> clientInfo = HashBasedTable.create();
	
	/**
	 * Built when the class initializes, and the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private final static MQTTCache instance = new MQTTCache();
	
	private MQTTCache() {}
	
	public static MQTTCache getInstance() {
		return MQTTCache.instance;
	}
	
	/**
	 * A null value is ignored, so it never causes an empty queue to be created for its key.
	 */
	public void store(String key, MessageEntity value) {
		try {
			if(value != null) {
				boolean exists = MQTTCache.map.containsKey(key);			
				if(exists) {
					// The queue has no capacity bound, so put returns without waiting.
					MQTTCache.map.get(key).put(value);
				} else {
					BlockingQueue<MessageEntity> queue = new LinkedBlockingQueue<MessageEntity>();
					MQTTCache.map.put(key, queue);
					MQTTCache.map.get(key).put(value);
				} // if exists
			}
		} catch (Throwable e) {
			// put declares InterruptedException, and sneakyThrow rethrows it unchecked so this
			// method needs no throws clause.
			throw Exceptions.sneakyThrow(e);
		}
	}
	
	/* 
	 * QoS2 专用
	 */
	public Object storeQoS2Message(String clientId, MessageEntity value) {
		// If the client already has a QoS2 set the value is added to it, otherwise a new
		// one-element set is created.
		// Returns false when an equal message is already in the set, true when it was added, and
		// null on first store because put finds no previous set.
		boolean contains = MQTTCache.clientInfo.contains(clientId, CacheType.QoS2.name());
		if(contains) {
			Set<Object> retains = MQTTCache.clientInfo.get(clientId, CacheType.QoS2.name());
			return retains.add(value);
		} else {
			HashSet<Object> retains = new HashSet<Object>();
			retains.add(value);
			return MQTTCache.clientInfo.put(clientId, CacheType.QoS2.name(), retains);
		}
	}
	
	/* 
	 * QoS2 专用
	 */
	public HashSet<Object> loadQoS2Message(String clientId){
		final HashSet<Object> results = new HashSet<>();
		// Only the set of the client named by clientId, copied.
		Set<Object> messages = MQTTCache.clientInfo.get(clientId, CacheType.QoS2.name());
		if (messages != null) {
		    results.addAll(messages);
		}
		return results;
	}
	
	/* 
	 * QoS2 专用
	 */
	public boolean clearQoS2Message(String clientId, MessageEntity value) {
		// A client with no QoS2 set has nothing to clear.
		Set<Object> messages = MQTTCache.clientInfo.get(clientId, CacheType.QoS2.name());
		// remove runs only when a set exists, and the result is true only if an equal message was
		// present and removed.
		return messages != null && messages.remove(value);
	}
	
	/**
	 * poll returns the oldest stored message, and null both for an unknown key and for an empty
	 * queue, so callers cannot tell these apart.
	 */
	public MessageEntity loadMessage(String key) {
		boolean exists = MQTTCache.map.containsKey(key);
		if(exists) {
			return MQTTCache.map.get(key).poll();
		} else {
			return null;
		}
	}
	
	/* 
	 * 根据clientId存储Session对象
	 */
	public Set<Object> storeSession(String id, ClientSessionEntity value) {
		// Replaces any earlier session set for this client; the return is the previous set, or
		// null if there was none.
		HashSet<Object> session = new HashSet<Object>();
		session.add(value);
		return MQTTCache.clientInfo.put(id, CacheType.SESSION.name(), session);
	}

	/* 
	 * 根据clientId获取Session对象
	 */
	public ClientSessionEntity loadSession(String clientId) {
		boolean contains = MQTTCache.clientInfo.contains(clientId, CacheType.SESSION.name());
		if(contains) {
			Set<Object> results = MQTTCache.clientInfo.get(clientId, CacheType.SESSION.name());
			if(results != null && results.size() > 0) {
				// storeSession only ever writes one-element sets, so the first array element is
				// the stored session.
				return (ClientSessionEntity) ((Object[])Conversions.unwrapArray(results, Object.class))[0];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/* 
	 * 根据clientId移除掉所有Session对象
	 */
	public Set<Object> clearSession(String clientId) {
		boolean contains = MQTTCache.clientInfo.contains(clientId, CacheType.SESSION.name());
		if(contains) {
			// Returns the removed set so the caller can still use the session it held.
			return MQTTCache.clientInfo.remove(clientId, CacheType.SESSION.name());
		} else {
			return null;
		}
	}

	public Set<Object> storeWill(String clientId, WillEntity value) {
		HashSet<Object> will = new HashSet<Object>();
		will.add(value);
		// Like storeSession, this replaces the earlier will and returns the old set or null.
		return MQTTCache.clientInfo.put(clientId, CacheType.WILL.name(), will);
	}

	public WillEntity loadWill(String clientId) {
		boolean contains = MQTTCache.clientInfo.contains(clientId, CacheType.WILL.name());
		if(contains) {
			Set<Object> results = MQTTCache.clientInfo.get(clientId, CacheType.WILL.name());
			if(results != null && results.size() > 0) {
				// storeWill only writes one-element sets, so index 0 is that will.
				return (WillEntity) ((Object[])Conversions.unwrapArray(results, Object.class))[0];
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public Set<Object> clearWill(String clientId) {
		boolean contains = MQTTCache.clientInfo.contains(clientId, CacheType.WILL.name());
		if(contains) {
			return MQTTCache.clientInfo.remove(clientId, CacheType.WILL.name());
		} else {
			return null;
		}
	}

	/**
	 * Same three-way result as storeQoS2Message: null on a sender's first retained message, then
	 * true, or false if an equal message is already stored.
	 */
	public Object storeRetain(String senderId, MessageEntity value) {
		boolean contains = MQTTCache.clientInfo.contains(senderId, CacheType.RETAIN.name());
		if(contains) {
			Set<Object> retains = MQTTCache.clientInfo.get(senderId, CacheType.RETAIN.name());
			return retains.add(value);
		} else {
			HashSet<Object> retains = new HashSet<Object>();
			retains.add(value);
			return MQTTCache.clientInfo.put(senderId, CacheType.RETAIN.name(), retains);
		}
	}

	/* 
	 * 根据Sender将该Sender的所有Message消息全部移除掉
	 */
	public Set<Object> clearRetainBySenderId(String senderId) {
		// Drops every retained message of this sender in one step.
		boolean contains = MQTTCache.clientInfo.contains(senderId, CacheType.RETAIN.name());
		if(contains) {
			return MQTTCache.clientInfo.remove(senderId, CacheType.RETAIN.name());
		} else {
			return null;
		}
	}
	
	/* 
	 * 返回所有的RetainMessage
	 */
	public HashSet<Object> loadRetain(){
		final HashSet<Object> results = new HashSet<>();
		// Only the set argument is used; the sender id and index are ignored.
		final Procedures.Procedure3<String, Set<Object>, Integer> function = (String key, Set<Object> msg, Integer index) -> {
		    results.addAll(msg);
		};
		// column gives a map from sender id to set for each sender with retained messages, and all
		// sets merge into one, so equal messages from different senders appear once.
		MapExtensions.<String, Set<Object>>forEach(clientInfo.column(CacheType.RETAIN.name()), function);
		return results;
	}
	
	
	/**
	 * Stores two messages for sender "1" and one for sender "2", then prints the single set that
	 * loadRetain merges from both.
	 */
	public static void main(String [] args) {
		MessageEntity m = new MessageEntity();
		m.setTopic("1");
		MQTTCache.getInstance().storeRetain("1", m);
		m = new MessageEntity();
		m.setTopic("2");
		MQTTCache.getInstance().storeRetain("1", m);
		m = new MessageEntity();
		m.setTopic("3");
		MQTTCache.getInstance().storeRetain("2", m);
		InputOutput.<HashSet<Object>>println(MQTTCache.getInstance().loadRetain());
	}
	

	/**
	 * Constants are used as table column keys via name(), so renaming one changes the key its
	 * entries live under.
	 */
	public enum CacheType {
		RETAIN, SESSION, QoS2, WILL;
	}

}
