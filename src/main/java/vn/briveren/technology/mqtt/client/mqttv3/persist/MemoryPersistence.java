package vn.briveren.technology.mqtt.client.mqttv3.persist;

/**
 * Keeps a client's in-flight state in memory.
 */
public class MemoryPersistence extends org.eclipse.paho.client.mqttv3.persist.MemoryPersistence {
}
