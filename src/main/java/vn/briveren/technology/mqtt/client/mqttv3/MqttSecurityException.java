package vn.briveren.technology.mqtt.client.mqttv3;

/**
 * The broker refused the client's credentials or authorisation.
 */
public class MqttSecurityException extends MqttException {

	public MqttSecurityException(org.eclipse.paho.client.mqttv3.MqttException failure) {
		super(failure);
	}
}
