package vn.briveren.technology.mqtt.client.mqttv3;

/**
 * Stands for an MQTT action of a client.
 */
public interface IMqttToken {
}
