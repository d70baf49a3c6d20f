package vn.briveren.technology.mqtt.client.mqttv3;

/**
 * Stands for a delivered publish.
 */
public interface IMqttDeliveryToken extends IMqttToken {

	String[] getTopics();
}
