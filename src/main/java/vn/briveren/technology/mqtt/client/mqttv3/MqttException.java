package vn.briveren.technology.mqtt.client.mqttv3;

/**
 * A failure of the MQTT client, with the reason code and cause that Paho gave.
 */
public class MqttException extends org.eclipse.paho.client.mqttv3.MqttException {

	public MqttException(org.eclipse.paho.client.mqttv3.MqttException failure) {
		super(failure.getReasonCode(), failure.getCause());
	}
}
