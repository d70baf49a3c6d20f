package vn.briveren.technology.mqtt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttTopic;

import vn.briveren.technology.mqtt.constant.Constants;

/**
 * Keeps the handlers of a client by topic, those of subscriptions (SUB) apart from those of
 * publishes (PUB). A subscription's topic may be a filter with MQTT wildcards.
 */
public class VNPTClientEventHandleManager {

	private final Map<String, VNPTClientEventHandle> subEventHandles = new ConcurrentHashMap<String, VNPTClientEventHandle>();
	private final Map<String, VNPTClientEventHandle> pubEventHandles = new ConcurrentHashMap<String, VNPTClientEventHandle>();

	private Map<String, VNPTClientEventHandle> getEventHandles(Constants.TOPIC_TYPE type) {
		return type == Constants.TOPIC_TYPE.PUB ? pubEventHandles : subEventHandles;
	}

	public void addNewEventHandle(String topic, VNPTClientEventHandle eventHandle, Constants.TOPIC_TYPE type) {
		getEventHandles(type).put(topic, eventHandle);
	}

	/**
	 * Returns the handler of this exact topic, else one whose filter matches it ("+" one level,
	 * "#" all below), else null.
	 */
	public VNPTClientEventHandle getEventHandle(String topic, Constants.TOPIC_TYPE type) {
		Map<String, VNPTClientEventHandle> eventHandles = getEventHandles(type);
		VNPTClientEventHandle eventHandle = eventHandles.get(topic);
		if (eventHandle != null) {
			return eventHandle;
		}
		for (Map.Entry<String, VNPTClientEventHandle> entry : eventHandles.entrySet()) {
			if (MqttTopic.isMatched(entry.getKey(), topic)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public void removeEventHandle(String topic) {
		subEventHandles.remove(topic);
		pubEventHandles.remove(topic);
	}
}
