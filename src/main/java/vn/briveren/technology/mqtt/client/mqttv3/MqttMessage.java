package vn.briveren.technology.mqtt.client.mqttv3;

/**
 * toString() gives the payload as text.
 */
public class MqttMessage extends org.eclipse.paho.client.mqttv3.MqttMessage {

	public MqttMessage(byte[] payload) {
		super(payload);
	}
}
