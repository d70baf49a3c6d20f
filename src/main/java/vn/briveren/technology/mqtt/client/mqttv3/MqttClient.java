/*
 * Wraps Paho's blocking MQTT client so callers see only this package's types. All public
 * constructors funnel into the private one, which picks where Paho keeps in-flight state: memory
 * by default or files under a directory. Every Paho MqttException leaving a call goes through
 * wrap, so callers catch only this package's MqttException or its security subclass. setCallback
 * adapts Paho's callbacks by copying each arrival into a package MqttMessage and each delivery
 * into a Token. connect reports its outcome to a listener before it returns or throws.
 */
package vn.briveren.technology.mqtt.client.mqttv3;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * A blocking MQTT v3 client. Paho's client does the protocol work, and its failures are thrown
 * as this package's MqttException.
 */
public class MqttClient {

	/**
	 * Created once in the constructor and never replaced; every public method delegates to it.
	 */
	private final org.eclipse.paho.client.mqttv3.MqttClient client;

	public MqttClient(String serverURI, String clientId) throws MqttException {
		// Memory persistence keeps no state once the process ends.
		this(serverURI, clientId, new MemoryPersistence());
	}

	/**
	 * Keeps the client's state in files under directory.
	 */
	public MqttClient(String serverURI, String clientId, String directory) throws MqttException {
		this(serverURI, clientId, new MqttDefaultFilePersistence(directory));
	}

	/**
	 * A failure from Paho's constructor is rethrown through wrap, so it reaches the caller as this
	 * package's exception type.
	 */
	private MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId, persistence);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	/**
	 * The security case is tested first because Paho's MqttSecurityException is itself a Paho
	 * MqttException. Without this test, callers catching MqttSecurityException would never see it.
	 * The reason code and cause are copied over by MqttException's constructor.
	 */
	private static MqttException wrap(org.eclipse.paho.client.mqttv3.MqttException e) {
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttSecurityException) {
			return new MqttSecurityException(e);
		}
		return new MqttException(e);
	}

	public String getClientId() {
		return client.getClientId();
	}

	public String getServerURI() {
		return client.getServerURI();
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void setCallback(final MqttCallback callback) {
		// Paho keeps one callback, so a later call replaces this adapter. Each Paho event is
		// forwarded to the given callback on the thread that Paho calls it on.
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {

			@Override
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			@Override
			public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message)
					throws Exception {
				// Only the payload is carried over. The other fields of the new message take the
				// defaults that a fresh Paho message has.
				callback.messageArrived(topic, new MqttMessage(message.getPayload()));
			}

			@Override
			public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
				callback.deliveryComplete(new Token(token.getTopics()));
			}
		});
	}

	/**
	 * Blocks until the attempt ends and tells the listener once how it ended, then throws the
	 * failure if there was one. A connection lost later goes to the callback only.
	 */
	public void connect(MqttConnectOptions options, IMqttActionListener listener) throws MqttException {
		// One token with null topics stands for the attempt in whichever listener call follows.
		Token token = new Token(null);
		try {
			client.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			MqttException failure = wrap(e);
			// A connection that the broker closes before accepting it goes to onDisconnected, and
			// any other failure goes to onFailure. Either way the listener hears once and the same
			// wrapped exception is then thrown.
			if (e.getReasonCode() == MqttException.REASON_CODE_CONNECTION_LOST) {
				listener.onDisconnected(token);
			} else {
				listener.onFailure(token, failure);
			}
			throw failure;
		}
		// Reached only when Paho's connect returned without throwing.
		listener.onSuccess(token);
	}

	public void publish(String topic, MqttMessage message) throws MqttException {
		try {
			client.publish(topic, message);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	public void subscribe(String topicFilter, int qos) throws MqttException {
		try {
			client.subscribe(topicFilter, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	public void unsubscribe(String topicFilter) throws MqttException {
		// The single filter goes through the array form as a one-element array.
		unsubscribe(new String[] { topicFilter });
	}

	public void unsubscribe(String[] topicFilters) throws MqttException {
		try {
			client.unsubscribe(topicFilters);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	public void disconnect() throws MqttException {
		try {
			client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	/**
	 * For a connect attempt topics is null; for a delivery it holds the topics Paho reported.
	 */
	private static class Token implements IMqttDeliveryToken {

		private final String[] topics;

		Token(String[] topics) {
			this.topics = topics;
		}

		@Override
		public String[] getTopics() {
			return topics;
		}
	}
}
