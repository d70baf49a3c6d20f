/*
 * Adds nothing to Paho's connect options; it only places them in this package.
 */
package vn.briveren.technology.mqtt.client.mqttv3;

public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
}
