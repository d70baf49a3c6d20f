/*
 * Static helpers that each build a VNPTClient, print its MQTT id and connect it, then in most
 * cases subscribe one handler. The overloads differ in how the broker is chosen: by whether a CA
 * path is given, or from an explicit URI. They also differ in whether a directory is passed to the
 * client and in which subscribe call follows. Connect always runs before subscribing because
 * VNPTClient's subscribe methods return without subscribing when the client is not connected.
 */
package vn.briveren.technology.mqtt;

import java.util.Calendar;

// Mot client subscribe nhan lenh
public class PushMessageClient {
		
	/**
	 * The TLS broker is chosen only when cafilePath is non-null. A failed connect throws to the
	 * caller, and nothing is subscribed.
	 */
	public static void subscribeCommand(String clientId, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle) throws Exception{
		VNPTClient client = null;
		if (cafilePath != null) {
			client = new VNPTClient(clientId, true);
		} else {
			client = new VNPTClient(clientId, false);
		}
		// Prints the MQTT id, which is the timestamp prefix plus clientId, e.g.
		// "1700000000000_dev" for "dev".
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		// The command topic ends with getClientName, which drops the timestamp prefix, so for
		// clientId "dev" the topic ends in "dev".
		client.subscribeCommand(clientEventHandle);
	}
	/**
	 * The given broker URI is used whatever cafilePath is, and a non-null cafilePath still makes
	 * connect install an SSL socket factory.
	 */
	public static void subscribeCommand(String broker, String clientId, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle) throws Exception{
		VNPTClient client = new VNPTClient(clientId, broker);
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		client.subscribeCommand(clientEventHandle);
	}
	/**
	 * Same as the first overload, except that directory is passed on to the MqttClient
	 * constructor.
	 */
	public static void subscribeCommand(String clientId, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle, String directory) throws Exception{
		VNPTClient client = null;
		if (cafilePath != null) {
			client = new VNPTClient(clientId, true, directory);
		} else {
			client = new VNPTClient(clientId, false, directory);
		}
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		client.subscribeCommand(clientEventHandle);
	}
	/**
	 * The caller's topic is subscribed verbatim, with no client name appended.
	 */
	public static void subscribe(String clientId, String topic, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle) throws Exception{
		VNPTClient client = null;
		if (cafilePath != null) {
			client = new VNPTClient(clientId, true);
		} else {
			client = new VNPTClient(clientId, false);
		}
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		client.subscribe(topic, clientEventHandle);
	}
	public static void subscribe(String clientId, String topic, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle, String directory) throws Exception{
		VNPTClient client = null;
		if (cafilePath != null) {
			client = new VNPTClient(clientId, true, directory);
		} else {
			client = new VNPTClient(clientId, false, directory);
		}
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		client.subscribe(topic, clientEventHandle);
	}
	/**
	 * Combines an explicit broker URI with a directory, so cafilePath affects only the socket
	 * factory set in connect.
	 */
	public static void subscribe(String broker, String clientId, String topic, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle, String directory) throws Exception{
		VNPTClient client = new VNPTClient(clientId, broker, directory);
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		client.subscribe(topic, clientEventHandle);
	}
	
	/**
	 * With a CA the id gets a timestamp prefix here and another in the VNPTClient constructor,
	 * e.g. "1700000000001_1700000000000_dev". getClientName then returns
	 * "1700000000000_dev", not "dev". Without a CA only one prefix is added.
	 */
	public static void subscribeDeviceInfo(String clientId, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle) throws Exception{
		VNPTClient client = null;
		if (cafilePath != null) {
			client = new VNPTClient(Calendar.getInstance().getTimeInMillis() + "_" + clientId, true);
		} else {
			client = new VNPTClient(clientId, false);
		}
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		client.subscribeDeviceInfo(clientEventHandle);
	}
	
	/**
	 * Builds the id the same way as subscribeDeviceInfo. The register topic is a fixed constant,
	 * so the extra prefix does not change what is subscribed.
	 */
	public static void subscribeDeviceRegister(String clientId, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle) throws Exception{
		VNPTClient client = null;
		if (cafilePath != null) {
			client = new VNPTClient(Calendar.getInstance().getTimeInMillis()+ "_" + clientId, true);
		} else {
			client = new VNPTClient(clientId, false);
		}
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
		client.subscribeDeviceRegister(clientEventHandle);
	}
	
	/**
	 * Builds and connects a client like subscribeDeviceRegister but makes no subscribe or publish
	 * call of its own. With a non-null clientId, connect itself publishes the online notice when
	 * connected.
	 */
	public static void publish(String clientId, String cafilePath, String certFilePath, String emailCert, String pass, VNPTClientEventHandle clientEventHandle) throws Exception{
		VNPTClient client = null;
		if (cafilePath != null) {
			client = new VNPTClient(Calendar.getInstance().getTimeInMillis() + "_" + clientId, true);
		} else {
			client = new VNPTClient(clientId, false);
		}
		System.out.println(client.getClientId());
		client.connect(cafilePath, certFilePath, emailCert, pass);
	}

}
