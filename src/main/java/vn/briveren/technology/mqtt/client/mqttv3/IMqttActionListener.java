package vn.briveren.technology.mqtt.client.mqttv3;

/**
 * Told once how a connect attempt ended.
 */
public interface IMqttActionListener {

	void onSuccess(IMqttToken asyncActionToken);

	void onFailure(IMqttToken asyncActionToken, Throwable exception);

	/**
	 * The broker closed the connection before accepting it.
	 */
	void onDisconnected(IMqttToken asyncActionToken);
}
