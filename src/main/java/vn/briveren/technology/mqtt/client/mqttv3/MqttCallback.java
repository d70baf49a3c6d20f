package vn.briveren.technology.mqtt.client.mqttv3;

/**
 * Receives what happens to a connected client: the connection lost, a message arrived and a
 * publish delivered.
 */
public interface MqttCallback {

	void connectionLost(Throwable cause);

	void messageArrived(String topic, MqttMessage message) throws Exception;

	void deliveryComplete(IMqttDeliveryToken token);
}
