/*
 * Base class for MQTT callbacks: subclasses implement onMessageArrived, which gets each payload as
 * a string. connectionLost asks the bound VNPTClient to reconnect, and deliveryComplete does
 * nothing unless overridden.
 */
package vn.briveren.technology.mqtt;

import vn.briveren.technology.mqtt.client.mqttv3.IMqttDeliveryToken;
import vn.briveren.technology.mqtt.client.mqttv3.MqttCallback;
import vn.briveren.technology.mqtt.client.mqttv3.MqttMessage;

public abstract class VNPTClientEventHandle implements MqttCallback {
	/**
	 * Set by VNPTClient.setCallBack; if it stays null, connectionLost does not reconnect.
	 */
	private VNPTClient m_client = null;

	public void setClient(VNPTClient client) {
		m_client = client;
	}

	public void connectionLost(Throwable cause) {
		System.out.println("Connection lost!" + cause);
		cause.printStackTrace();
		if (m_client != null) {
			m_client.attemptReconnect();
		}
	}

	public void messageArrived(String topic, MqttMessage message) throws Exception {
		onMessageArrived(topic, message.toString());

	}

	public abstract void onMessageArrived(String topic, String message);

	public void deliveryComplete(IMqttDeliveryToken token) {
	}

}
