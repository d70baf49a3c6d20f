/*
 * Wraps one MqttClient so callers deal with topics and handler objects. Each constructor gives the
 * MQTT client the id "<millis>_<clientId>" and picks the broker. connect fills the shared connOpts
 * with a persistent session, a last will on the offline topic and optional SSL, installs one
 * dispatcher callback and publishes an online notice. The subscribe methods, and the publish
 * overloads that take a listener, register a handler per topic tagged SUB or PUB, which the
 * dispatcher looks up for each arriving message or completed delivery. A lost connection leads to
 * attemptReconnect, which reconnects on a new thread with a growing delay kept in a counter shared
 * by every instance.
 */
package vn.briveren.technology.mqtt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import vn.briveren.technology.mqtt.client.mqttv3.IMqttActionListener;
import vn.briveren.technology.mqtt.client.mqttv3.IMqttDeliveryToken;
import vn.briveren.technology.mqtt.client.mqttv3.IMqttToken;
import vn.briveren.technology.mqtt.client.mqttv3.MqttClient;
import vn.briveren.technology.mqtt.client.mqttv3.MqttConnectOptions;
import vn.briveren.technology.mqtt.client.mqttv3.MqttException;
import vn.briveren.technology.mqtt.client.mqttv3.MqttMessage;
import vn.briveren.technology.mqtt.client.mqttv3.MqttSecurityException;
import vn.briveren.technology.mqtt.client.mqttv3.util.SslUtil;
import vn.briveren.technology.mqtt.constant.Constants;

public class VNPTClient {

	/**
	 * The QoS used for every publish, every subscribe and the online notice; setQos affects only
	 * calls made after it.
	 */
	private int qos = 0;
	private MqttClient clientMqtt;
	/**
	 * Holds the topic of the last subscribe or resubscribe call; each call overwrites it.
	 */
	private String topicSub = "";
	/**
	 * Topics from the subscribe calls, kept so disconnect can unsubscribe them. Subscribing a
	 * topic twice adds it twice, and unsubscribe removes only one copy.
	 */
	private List<String> lstTopicSub = new ArrayList<String>();

	private VNPTClientEventHandleManager clientEventHandleManage = new VNPTClientEventHandleManager();

	/**
	 * Created on the first setCallBack and then reused, so repeated connect calls keep the same
	 * dispatcher.
	 */
	private VNPTClientEventHandle mainClientEventHandle = null;

	/**
	 * Milliseconds per step of the reconnect delay in attemptReconnect.
	 */
	private int intervalCheckStatus = 10000;

	/**
	 * When false, attemptReconnect returns at once and no retry happens.
	 */
	private boolean reConnect = true;
	private IMqttActionListener connectListener = null;
	
	public static String fileConfig = "";

	private void setCallBack() {
		if (mainClientEventHandle == null) {
			mainClientEventHandle = new VNPTClientEventHandle() {

				@Override
				public void onMessageArrived(String topic, String message) {
					// A message whose topic has no SUB handler is dropped, and a handler's
					// exception is printed rather than passed back to the MQTT client.
					VNPTClientEventHandle eventHandle = clientEventHandleManage.getEventHandle(topic,
							Constants.TOPIC_TYPE.SUB);
					if (eventHandle != null) {
						try {
							// Wraps the string back into bytes using the platform default charset,
							// so the handler's messageArrived turns it into a string again before
							// onMessageArrived.
							eventHandle.messageArrived(topic, new MqttMessage(message.getBytes()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
					// Each topic on the token goes to its PUB handler, which only the publish
					// overloads that take a listener register.
					for (String topic : token.getTopics()) {
						System.out.println(topic);
						VNPTClientEventHandle eventHandle = clientEventHandleManage.getEventHandle(topic,
								Constants.TOPIC_TYPE.PUB);
						if (eventHandle != null) {
							eventHandle.deliveryComplete(token);
						}
					}
				}
			};
		}
		// Binding this instance lets connectionLost on the dispatcher call attemptReconnect here.
		mainClientEventHandle.setClient(this);
		this.clientMqtt.setCallback(mainClientEventHandle);
	}

	public boolean isConnected() {
		// Serves as the guard of every publish and subscribe method apart from resubscribe, so a
		// false result makes them return silently.
		if (clientMqtt.isConnected()) {
			return true;
		} else {
			System.out.println("NOT CONNECT");
			return false;
		}
	}

	/**
	 * Shared by connect and attemptReconnect, so a reconnect reuses the same will, SSL factory and
	 * session settings.
	 */
	private final MqttConnectOptions connOpts = new MqttConnectOptions();

	/**
	 * The name as given, without the timestamp prefix. It goes into the will and online payloads,
	 * and null turns both off.
	 */
	private String clientId = null;
	private boolean retain = true;

	/**
	 * tls is unboxed, so a null Boolean throws NullPointerException. A null clientId still yields
	 * an MQTT id such as "1700000000000_null", and getClientName then returns "null".
	 */
	public VNPTClient(String clientId, Boolean tls) throws Exception {

		System.out.println(Constants.BROKER);
		this.clientId = clientId;
		if (tls) {
			this.clientMqtt = new MqttClient(Constants.BROKER_TLS,
					Calendar.getInstance().getTimeInMillis() + "_" + clientId);
		} else {
			this.clientMqtt = new MqttClient(Constants.BROKER, Calendar.getInstance().getTimeInMillis() + "_" + clientId);
		}
	}

	/**
	 * Uses the given broker URI with the same timestamp-prefixed id.
	 */
	public VNPTClient(String clientId, String broker) throws Exception {
		System.out.println(broker);
		this.clientId = clientId;
		this.clientMqtt = new MqttClient(broker, Calendar.getInstance().getTimeInMillis() + "_" + clientId);
	}

	/**
	 * Same as the first constructor, with directory passed on to the MqttClient constructor.
	 */
	public VNPTClient(String clientId, Boolean tls, String directory) throws Exception {

		System.out.println(Constants.BROKER);
		this.clientId = clientId;
		if (tls) {
			this.clientMqtt = new MqttClient(Constants.BROKER_TLS,
					Calendar.getInstance().getTimeInMillis() + "_" + clientId, directory);
		} else {
			this.clientMqtt = new MqttClient(Constants.BROKER,
					Calendar.getInstance().getTimeInMillis() + "_" + clientId, directory);
		}
	}

	public VNPTClient(String clientId, String broker, String directory) throws Exception {
		System.out.println(broker);
		this.clientId = clientId;
		this.clientMqtt = new MqttClient(broker, Calendar.getInstance().getTimeInMillis() + "_" + clientId, directory);
	}

	/**
	 * The certificate, key and pass arguments matter only when cafile is non-null, and any
	 * exception is rethrown to the caller.
	 */
	public void connect(String cafile, String clientcert, String clientkey, String pass) throws Exception {
		try {
			// With a persistent session the broker keeps this id's subscriptions across reconnects
			// of this instance. A new VNPTClient gets a new timestamped id and therefore a new
			// session.
			this.connOpts.setCleanSession(false);
			this.connOpts.setConnectionTimeout(120);
			this.connOpts.setKeepAliveInterval(60);

			// One date serves both payloads, e.g. "dev|offline|<date>" for the will and
			// "dev|online|<date>" for the online notice.
			Date d = new Date();

			if (clientId != null)
				this.connOpts.setWill(Constants.CLIENT_OFFLINE, (clientId + "|offline|" + d.toString()).getBytes("UTF-8"), 2,
						false);

			// A CA given as PEM text starts with "--", otherwise it is treated as a file path
			if (cafile != null) {

				if (cafile.startsWith("--")) {
					connOpts.setSocketFactory(SslUtil.getSSLSocketFactoryFromPEM(cafile, clientcert, clientkey, pass));
				} else {
					connOpts.setSocketFactory(SslUtil.getSSLSocketFactory(cafile, clientcert, clientkey, pass));
				}
			}
			// Only onDisconnected leads to a retry; a failed first connect is only printed.
			this.connectListener = new IMqttActionListener() {

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					System.out.println("onSuccess");
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					System.out.println("onFailure");
				}

				@Override
				public void onDisconnected(IMqttToken asyncActionToken) {
					System.out.println("Disconnect");
					attemptReconnect();
				}
			};

			// The dispatcher is installed before connecting, so messages delivered right after the
			// connection opens already have a callback.
			setCallBack();

			this.clientMqtt.connect(connOpts, this.connectListener);
			// The online notice is sent only if the client reports connected right after connect
			// returns; otherwise it is skipped.
			if (clientId != null && this.isConnected()) {
				MqttMessage message = new MqttMessage((clientId.concat("|online|").concat(d.toString()))
						.getBytes("UTF-8"));
				message.setQos(qos);
				this.clientMqtt.publish(Constants.CLIENT_ONLINE, message);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public void disconnect() {
		try {
			// Tracked topics are unsubscribed first, and any exception is printed and aborts the
			// rest. lstTopicSub is not cleared.
			if (lstTopicSub.size() > 0) {
				for (String topic : lstTopicSub) {
					clientMqtt.unsubscribe(topic);
				}
			}
			clientMqtt.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without publishing or any error when not connected; the content is sent as UTF-8.
	 */
	public void publishMesage(String topic, String content) throws Exception {
		if (!isConnected())
			return;
		MqttMessage message = new MqttMessage(content.getBytes("UTF-8"));
		message.setQos(qos);
		clientMqtt.publish(topic, message);
	}

	public void publishMesage(String topic, String content, VNPTClientEventHandle listener) throws Exception {
		if (!isConnected())
			return;
		MqttMessage message = new MqttMessage(content.getBytes("UTF-8"));
		message.setQos(qos);
		// The PUB handler is registered before publishing so deliveryComplete can find it, and
		// nothing is registered when the client is not connected.
		clientEventHandleManage.addNewEventHandle(topic, listener, Constants.TOPIC_TYPE.PUB);
		clientMqtt.publish(topic, message);
	}

	public void publishByteArray(String topic, byte[] content) throws Exception {
		if (!isConnected())
			return;
		// The bytes are sent as given, with no charset step.
		MqttMessage message = new MqttMessage(content);
		message.setQos(qos);
		clientMqtt.publish(topic, message);
	}

	public void publishByteArray(String topic, byte[] content, VNPTClientEventHandle listener) throws Exception {
		if (!isConnected())
			return;
		MqttMessage message = new MqttMessage(content);
		message.setQos(qos);
		clientEventHandleManage.addNewEventHandle(topic, listener, Constants.TOPIC_TYPE.PUB);
		clientMqtt.publish(topic, message);
	}

	public void subscribeAlarm(VNPTClientEventHandle eventHandle) throws Exception {
		if (!isConnected())
			return;
		// For the MQTT id "1700000000000_dev" the topic is TOPIC_ALARM followed by "dev".
		topicSub = Constants.TOPIC_ALARM + getClientName();
		// The topic is recorded and its handler registered before the broker subscribe, so if that
		// subscribe throws, both stay in place.
		lstTopicSub.add(topicSub);
		clientEventHandleManage.addNewEventHandle(topicSub, eventHandle, Constants.TOPIC_TYPE.SUB);
		clientMqtt.subscribe(topicSub, qos);
	}

	public void subscribeCommand(VNPTClientEventHandle eventHandle) throws Exception {
		if (!isConnected())
			return;
		topicSub = Constants.TOPIC_COMMAND + getClientName();
		lstTopicSub.add(topicSub);
		System.out.println("sub : " + topicSub);
		clientEventHandleManage.addNewEventHandle(topicSub, eventHandle, Constants.TOPIC_TYPE.SUB);
		clientMqtt.subscribe(topicSub, qos);
	}

	public void subscribe(String topic, VNPTClientEventHandle eventHandle) throws Exception {
		if (!isConnected())
			return;
		// The caller's topic is used verbatim.
		topicSub = topic;
		lstTopicSub.add(topicSub);
		clientEventHandleManage.addNewEventHandle(topicSub, eventHandle, Constants.TOPIC_TYPE.SUB);
		clientMqtt.subscribe(topicSub, qos);
	}

	/**
	 * Has no connection check and does not add to lstTopicSub, so disconnect does not unsubscribe
	 * this topic. The dispatcher is set again before subscribing.
	 */
	public void resubscribe(String topic, VNPTClientEventHandle eventHandle) throws Exception {
		topicSub = topic;
		this.clientMqtt.setCallback(mainClientEventHandle);

		clientEventHandleManage.addNewEventHandle(topicSub, eventHandle, Constants.TOPIC_TYPE.SUB);
		clientMqtt.subscribe(topicSub, qos);
	}

	/**
	 * Subscribes each topic again at the current qos without touching handlers or lstTopicSub; a
	 * null list does nothing.
	 */
	public void resubscribe(List<String> lstTopic) throws MqttException {
		if (lstTopic != null) {
			for (String topic : lstTopic) {
				clientMqtt.subscribe(topic, qos);
			}
		}
	}

	public void unsubscribe(String topicFilter) throws MqttException {
		// The broker is unsubscribed first, and if that throws, the topic and its handler stay
		// recorded.
		clientMqtt.unsubscribe(topicFilter);
		lstTopicSub.remove(topicFilter);
		clientEventHandleManage.removeEventHandle(topicFilter);

	}

	public void unsubscribe(String[] topicFilters) throws MqttException {
		clientMqtt.unsubscribe(topicFilters);
		for (String topic : topicFilters) {
			lstTopicSub.remove(topic);
			clientEventHandleManage.removeEventHandle(topic);
		}
	}

	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	/**
	 * Returns the MQTT id with its timestamp prefix, not the clientId field.
	 */
	public String getClientId() {
		return clientMqtt.getClientId();
	}

	public String getClientName() {
		// Takes what follows the first "_" of the MQTT id, so "1700000000000_dev_01" gives
		// "dev_01", and an id with no "_" throws ArrayIndexOutOfBoundsException.
		return clientMqtt.getClientId().split("_", 2)[1];
	}

	public void subscribeDeviceInfo(VNPTClientEventHandle eventHandle) throws Exception {
		if (!isConnected())
			return;
		// A fixed topic, the same for every client whatever its name.
		topicSub = Constants.TOPIC_DEVICEINFO;
		lstTopicSub.add(topicSub);
		clientEventHandleManage.addNewEventHandle(topicSub, eventHandle, Constants.TOPIC_TYPE.SUB);
		clientMqtt.subscribe(topicSub, qos);
	}

	public void subscribeDeviceRegister(VNPTClientEventHandle eventHandle) throws Exception {
		if (!isConnected())
			return;
		topicSub = Constants.TOPIC_DEVICE_REGISTER;
		lstTopicSub.add(topicSub);
		clientEventHandleManage.addNewEventHandle(topicSub, eventHandle, Constants.TOPIC_TYPE.SUB);
		clientMqtt.subscribe(topicSub, qos);
	}

	public int getIntervalCheckStatus() {
		return intervalCheckStatus;
	}

	public void setIntervalCheckStatus(int intervalCheckStatus) {
		this.intervalCheckStatus = intervalCheckStatus;
	}

	public String getTopicSub() {
		return topicSub;
	}

	public void setTopicSub(String topicSub) {
		this.topicSub = topicSub;
	}

	/**
	 * Returns the live list, so changes made by callers alter what disconnect unsubscribes.
	 */
	public List<String> getListTopicSub() {
		return lstTopicSub;
	}

	public boolean isReConnect() {
		return reConnect;
	}

	public void setReConnect(boolean reConnect) {
		this.reConnect = reConnect;
	}

	public IMqttActionListener getConnectListener() {
		return connectListener;
	}

	public void setConnectListener(IMqttActionListener connectListener) {
		this.connectListener = connectListener;
	}

	/**
	 * Static, so failures on any VNPTClient lengthen the delay for all of them, and any successful
	 * reconnect resets it to zero.
	 */
	private static int count = 0;

	private static int MAX_COUNT = 50;

	/**
	 * Replaces connectListener and runs connect on a new thread with the same connOpts. A failure
	 * or disconnect sleeps on the callback thread and then calls this method again, so retries go
	 * on until one succeeds or reConnect is false. An exception thrown by connect itself is
	 * swallowed, which ends that chain.
	 */
	public void attemptReconnect() {
		if (!isReConnect())
			return;
		System.out.println("Try to reconnect again");

		this.connectListener = new IMqttActionListener() {

			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				System.out.println("reconnect onSuccess");
				count = 0;
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				// Wait grows with each failed attempt and restarts its cycle after MAX_COUNT attempts
				count++;
				int sleeptime = 0;
				// With intervalCheckStatus 10000, count 1 waits 10000 ms and count 49 waits
				// 490000. Count 50 waits (0+1)*10000 = 10000, and count 51 waits 20000.
				if (count < MAX_COUNT) {
					sleeptime = count * intervalCheckStatus;
				} else {
					sleeptime = (count % MAX_COUNT + 1) * intervalCheckStatus;
				}
				System.out.println("reconnect onFailure:  " + count + " times");
				// The seconds shown come from integer division, so a wait of 15500 ms prints 15.
				System.out.println("The system will reconnect after " + sleeptime / 1000 + " seconds");
				try {
					// An interrupt ends the wait early, and the retry still goes ahead.
					Thread.sleep(sleeptime);
				} catch (InterruptedException e) {
				}
				attemptReconnect();
			}

			@Override
			public void onDisconnected(IMqttToken asyncActionToken) {
				// Follows the same delay rule and counter as onFailure.
				count++;
				int sleeptime = 0;
				if (count < MAX_COUNT) {
					sleeptime = count * intervalCheckStatus;
				} else {
					sleeptime = (count % MAX_COUNT + 1) * intervalCheckStatus;
				}
				System.out.println("reconnect onFailure:  " + count + " times");
				System.out.println("The system will reconnect after " + sleeptime / 1000 + " seconds");
				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException e) {
				}
				attemptReconnect();
			}
		};
		// Running connect on a separate thread keeps it off the caller, which may be the MQTT
		// callback thread.
		new Thread() {
			public void run() {
				try {
					clientMqtt.connect(connOpts, connectListener);
				} catch (MqttSecurityException e) {
				} catch (MqttException e) {
				}
			}
		}.start();

	}
	public String getBroker() {
		return clientMqtt.getServerURI();
	}
}
