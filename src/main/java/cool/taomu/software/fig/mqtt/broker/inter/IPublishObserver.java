/*
 * Callback contract that receives a batch of messages, tagged as ordinary traffic or as retained
 * messages.
 */
package cool.taomu.software.fig.mqtt.broker.inter;

import cool.taomu.software.fig.mqtt.broker.entity.MessageEntity;

import java.util.List;

public interface IPublishObserver {
	void update(List<MessageEntity> msgs, Type type);

	enum Type {
		MESSAGE, RETAIN
	}

}
