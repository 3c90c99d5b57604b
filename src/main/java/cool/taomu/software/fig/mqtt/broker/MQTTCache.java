/*
 * Keeps broker state in process-wide static structures behind a single instance. Queued messages
 * go into a map of blocking queues keyed by string, and loadMessage takes them out one at a time.
 * Sessions, wills and pending QoS 2 messages share a Guava table, with the client id as row and
 * the CacheType name as column. Retained messages live in FigCache under the RETAIN key as a map
 * from sender id to a set. Every change re-stores that map. Neither the HashMap nor the
 * HashBasedTable does any locking of its own.
 */
package cool.taomu.software.fig.mqtt.broker;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import cool.taomu.software.fig.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;
import cool.taomu.software.fig.mqtt.broker.entity.WillEntity;
import cool.taomus.software.fig.cache.FigCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class MQTTCache {
	
	/**
	 * One FIFO queue per key, created by store on first use; keys are never removed, and
	 * loadMessage only drains queues.
	 */
	private static final HashMap<String, BlockingQueue<MessageEntity>> map = new HashMap<String, BlockingQueue<MessageEntity>>();
	
	/**
	 * For SESSION and WILL the cell holds a one-element set that is replaced on each store; for
	 * QoS2 the set grows with each message.
	 */
	private static final Table<String, String, Set<Object>> clientInfo = HashBasedTable.<String, String, Set<Object>>create();
	
	
	private static final MQTTCache instance = new MQTTCache();
	
	private static final FigCache cache = FigCache.getInstance(); 
	
	/**
	 * The constants are used only through name(): as table columns, and RETAIN as the FigCache
	 * key.
	 */
	public enum CacheType {
		RETAIN, SESSION, QoS2, WILL;		
	}
	
	private MQTTCache() {}
	
	public static MQTTCache getInstance() {
		return instance;
	}
		
	/**
	 * Appends the message to the queue kept under the given key; null values are ignored.
	 * @param key
	 * @param value
	 */	
	public void store(String key, MessageEntity value) {
		try {
			if(value != null) {
				boolean containsKey = map.containsKey(key);
				if(containsKey) {
					// The queue is unbounded, so put does not block here; the InterruptedException
					// it declares is rethrown unchecked below.
					map.get(key).put(value);
				}else {
					LinkedBlockingQueue<MessageEntity> queue = new LinkedBlockingQueue<MessageEntity>();
					map.put(key, queue);
					map.get(key).put(value);
				}	
			}
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
	
	/**
	 * If the client already has a set, this returns the Boolean from add, false when an equal
	 * message is present. Otherwise it returns the table's previous value, which is null because
	 * the cell was empty.
	 */
	public Object storeQoS2Message(String clientId, MessageEntity value) {
		boolean contains = clientInfo.contains(clientId, CacheType.QoS2.name());
		if(contains) {
			Set<Object> retains = clientInfo.get(clientId, CacheType.QoS2.name());
			return retains.add(value);
		}else {
			HashSet<Object> retains = new HashSet<>();
			retains.add(value);
			return clientInfo.put(clientId, CacheType.QoS2.name(), retains);
		}
	}
	
	public HashSet<Object> loadQoS2Message(String clientId) {
		// a copy, so that the caller may clear messages while it walks them
		final HashSet<Object> results = new HashSet<>();
		// A client with no QoS2 cell yields an empty copy rather than null.
		Set<Object> messages = clientInfo.get(clientId, CacheType.QoS2.name());
		if (messages != null) {
			results.addAll(messages);
		}
		return results;
	}
	
	
	public boolean clearQoS2Message(String clientId, MessageEntity value) {		
		Set<Object> messages = clientInfo.get(clientId, CacheType.QoS2.name());
		// Returns false when the client has no set or the message is not in it; matching uses
		// MessageEntity's equals and hashCode.
		return messages != null && messages.remove(value);
	}
	
	
	public MessageEntity loadMessage(String key) {
		boolean containsKey = map.containsKey(key);
		if(containsKey) {
			// poll removes and returns the head of the queue, or null when the queue is empty; an
			// unknown key also gives null.
			return map.get(key).poll();
		}
		return null;
	}
	
	
	public Set<Object> storeSession(String id, ClientSessionEntity value) {
		HashSet<Object> session = new HashSet<>();
		session.add(value);
		// Replaces any earlier session for the id and returns the set it held, or null if there
		// was none.
		return clientInfo.put(id, CacheType.SESSION.name(), session);
	}
	
	public ClientSessionEntity loadSession(String clientId) {
		boolean contains = clientInfo.contains(clientId, CacheType.SESSION.name());
		if(contains) {
			Set<Object> results = clientInfo.get(clientId, CacheType.SESSION.name());
			if(results != null && results.size() > 0) {
				// The set is turned into an array and its first element taken; with the
				// one-element set from storeSession, that is the stored session.
				return (ClientSessionEntity) ((Object[])Conversions.unwrapArray(results, Object.class))[0];
			}						
		}
		return null;
	}
	
	public Set<Object> clearSession(String clientId) {
		boolean contains = clientInfo.contains(clientId, CacheType.SESSION.name());
		if(contains) {
			return clientInfo.remove(clientId, CacheType.SESSION.name());
		}
		return null;
	}
	
	
	public Set<Object> storeWill(String clientId, WillEntity value) {
		HashSet<Object> will = new HashSet<Object>();
		will.add(value);
		// Like storeSession: a will replaces the client's earlier will, and put returns the old
		// set or null.
		return clientInfo.put(clientId, CacheType.WILL.name(), will);
	}
	
	
	public WillEntity loadWill(String clientId) {		
		boolean contains = clientInfo.contains(clientId, CacheType.WILL.name());
		if(contains) {
			Set<Object> results = clientInfo.get(clientId, CacheType.WILL.name());
			if(results != null && results.size() > 0) {
				return (WillEntity) ((Object[])Conversions.unwrapArray(results, Object.class))[0];
			}						
		}
		return null;
		
	}
	
	public Set<Object> clearWill(String clientId) {
		boolean contains = clientInfo.contains(clientId, CacheType.WILL.name());
		if(contains) {
			return clientInfo.remove(clientId, CacheType.WILL.name());
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public Object storeRetain(String senderId, MessageEntity value) {
		// This is null until the first retained message is stored.
		HashMap<String, Set<MessageEntity>> result = (HashMap<String, Set<MessageEntity>>) cache.get(CacheType.RETAIN.name());
		if(result == null) {
			HashMap<String, Set<MessageEntity>> retainMap = new HashMap<String, Set<MessageEntity>>();
			HashSet<MessageEntity> retains = new HashSet<MessageEntity>();
			retains.add(value);
			retainMap.put(senderId, retains);
			return cache.store(CacheType.RETAIN.name(), retainMap);
		}else {
			boolean containsKey = result.containsKey(senderId);
			if(containsKey) {
				// The set inside the cached map is changed in place, then the map is stored again.
				// This branch returns whether add changed the set, while the other branches return
				// what cache.store returns. In main, the second message for sender "1" takes this
				// path.
				boolean added = result.get(senderId).add(value);
				cache.store(CacheType.RETAIN.name(), result);
				return added;
			}else {
				HashSet<MessageEntity> retains = new HashSet<MessageEntity>();
				retains.add(value);
				result.put(senderId, retains);
				return cache.store(CacheType.RETAIN.name(), result);
			}
		}
	}
	
		
	
	@SuppressWarnings("unchecked")
	public Set<MessageEntity> clearRetainBySenderId(String senderId) {
		HashMap<String, Set<MessageEntity>> result = (HashMap<String, Set<MessageEntity>>) cache.get(CacheType.RETAIN.name());
		Set<MessageEntity> removed = null;
		if(result != null) {
			// Null when the sender had nothing retained; the map is stored back either way.
			removed = result.remove(senderId);
			cache.store(CacheType.RETAIN.name(), result);
		}
		return removed;
	}
	
	public void refreshRetain() {
		cache.refresh(CacheType.RETAIN.name());
	}
	
	@SuppressWarnings("unchecked")
	public HashSet<MessageEntity> loadRetain() {
		HashMap<String, Set<MessageEntity>> result = (HashMap<String, Set<MessageEntity>>) cache.get(CacheType.RETAIN.name());
		if(result != null) {
			final HashSet<MessageEntity> results = new HashSet<>();
			Consumer<Set<MessageEntity>> collect = (res) -> {
				results.addAll(res);
			};
			
			// Flattens every sender's set into one and skips null sets; with main's data it
			// gathers the messages of senders "1" and "2" together.
			IterableExtensions.filterNull(result.values()).forEach(collect);					
			return results;
		}
		return new HashSet<>();
	}
	
	/**
	 * Stores two retained messages under sender "1" and one under "2", then prints loadRetain's
	 * combined set.
	 */
	public static void main(String[] args) {		
		MessageEntity m = new MessageEntity();
		m.setTopic("1");
		getInstance().storeRetain("1", m);
		m = new MessageEntity();
		m.setTopic("2");
		getInstance().storeRetain("1", m);
		m = new MessageEntity();
		m.setTopic("3");
		getInstance().storeRetain("2", m);
		
		InputOutput.<HashSet<MessageEntity>>println(getInstance().loadRetain());
	}
	
}
