/*
 * Builds the dispatch table that maps an MQTT message type name to the request object that handles
 * it. FigClassLoaderManage injects the nine request fields. init copies them into mqttTypes under
 * the names of their MqttMessageType constants, and MQTTHandler looks up every incoming message
 * there. The other methods are plain getters and setters matching the Accessors annotation.
 */
package cool.taomu.software.fig.mqtt.broker;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTConnect;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTDisconnect;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTPingReq;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTPubAck;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTPubComp;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTPubRec;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTPubRel;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTPublish;
import cool.taomu.software.fig.mqtt.broker.impl.request.MQTTSubscribe;
import cool.taomu.software.fig.mqtt.broker.inter.IRequest;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class MQTTConfig {

	
	/**
	 * Keys are MqttMessageType names such as "PUBLISH"; a type init does not register, such as
	 * UNSUBSCRIBE, gives null on lookup.
	 */
	private Map<String, IRequest> mqttTypes = new HashMap<String, IRequest>();
	
	/**
	 * This guards init so the map is filled only once; after setIsInit(false), the next init puts
	 * all nine entries again over the same keys.
	 */
	private boolean isInit = false;
	
	/**
	 * init copies each field's value at the moment it runs, so injection must be done first; a
	 * field still null becomes a null map entry.
	 */
	@FigClassLoaderManage.Autowired
	private MQTTConnect connect;
	@FigClassLoaderManage.Autowired
	private MQTTSubscribe subscribe;
	@FigClassLoaderManage.Autowired
	private MQTTPingReq pingreq;
	@FigClassLoaderManage.Autowired
	private MQTTPublish publish;
	@FigClassLoaderManage.Autowired
	private MQTTPubAck puback;
	
	@FigClassLoaderManage.Autowired
	private MQTTPubRec pubrec;
	@FigClassLoaderManage.Autowired
	private MQTTPubRel pubrel;
	@FigClassLoaderManage.Autowired
	private MQTTPubComp pubcomp;
	@FigClassLoaderManage.Autowired
	private MQTTDisconnect disconnect;
	
	
	
	/**
	 * Returns true only on the call that fills the map, and false on every later call while isInit
	 * stays true.
	 */
	public boolean init() {
		if(!isInit) {
			mqttTypes.put(MqttMessageType.CONNECT.name(), connect);
			mqttTypes.put(MqttMessageType.SUBSCRIBE.name(), subscribe);
			mqttTypes.put(MqttMessageType.PINGREQ.name(), pingreq);
			mqttTypes.put(MqttMessageType.PUBLISH.name(), publish);
			
			mqttTypes.put(MqttMessageType.PUBACK.name(), puback);
			mqttTypes.put(MqttMessageType.PUBREC.name(), pubrec);
			mqttTypes.put(MqttMessageType.PUBREL.name(), pubrel);
			mqttTypes.put(MqttMessageType.PUBCOMP.name(), pubcomp);
			mqttTypes.put(MqttMessageType.DISCONNECT.name(), disconnect);
			
			isInit = true;
			return true;
		}
		return false;
	}

	@Pure
	public Map<String, IRequest> getMqttTypes() {
		return this.mqttTypes;
	}

	/**
	 * Replacing the map leaves isInit unchanged, so if isInit is already true, init will not fill
	 * the new map.
	 */
	public void setMqttTypes(final Map<String, IRequest> mqttTypes) {
		this.mqttTypes = mqttTypes;
	}

	@Pure
	public boolean isInit() {
		return this.isInit;
	}

	public void setIsInit(final boolean isInit) {
		this.isInit = isInit;
	}

	@Pure
	public MQTTConnect getConnect() {
		return this.connect;
	}

	public void setConnect(final MQTTConnect connect) {
		this.connect = connect;
	}

	@Pure
	public MQTTSubscribe getSubscribe() {
		return this.subscribe;
	}

	public void setSubscribe(final MQTTSubscribe subscribe) {
		this.subscribe = subscribe;
	}

	@Pure
	public MQTTPingReq getPingreq() {
		return this.pingreq;
	}

	public void setPingreq(final MQTTPingReq pingreq) {
		this.pingreq = pingreq;
	}

	@Pure
	public MQTTPublish getPublish() {
		return this.publish;
	}

	public void setPublish(final MQTTPublish publish) {
		this.publish = publish;
	}

	@Pure
	public MQTTPubAck getPuback() {
		return this.puback;
	}

	public void setPuback(final MQTTPubAck puback) {
		this.puback = puback;
	}

	@Pure
	public MQTTPubRec getPubrec() {
		return this.pubrec;
	}

	public void setPubrec(final MQTTPubRec pubrec) {
		this.pubrec = pubrec;
	}

	@Pure
	public MQTTPubRel getPubrel() {
		return this.pubrel;
	}

	public void setPubrel(final MQTTPubRel pubrel) {
		this.pubrel = pubrel;
	}

	@Pure
	public MQTTPubComp getPubcomp() {
		return this.pubcomp;
	}

	public void setPubcomp(final MQTTPubComp pubcomp) {
		this.pubcomp = pubcomp;
	}

	@Pure
	public MQTTDisconnect getDisconnect() {
		return this.disconnect;
	}

	public void setDisconnect(final MQTTDisconnect disconnect) {
		this.disconnect = disconnect;
	}

}
