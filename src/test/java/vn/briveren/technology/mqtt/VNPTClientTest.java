/*
 * Runs VNPTClient and PushMessageClient against a mosquitto broker started once for the class,
 * with three loopback listeners and certificates made by openssl. The setup writes the plain and
 * TLS broker URIs into the static fields Constants.BROKER and Constants.BROKER_TLS, so every
 * client built from those constants goes to this broker. Recorder queues what each handler
 * receives, and next waits up to ten seconds for an entry. Each test uses client ids of its own,
 * because a second connection with the same id makes the broker drop the first.
 */
package vn.briveren.technology.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vn.briveren.technology.mqtt.client.mqttv3.IMqttDeliveryToken;
import vn.briveren.technology.mqtt.client.mqttv3.MqttConnectOptions;
import vn.briveren.technology.mqtt.client.mqttv3.MqttException;
import vn.briveren.technology.mqtt.constant.Constants;

/**
 * Runs what the library does against a mosquitto of the test's own: a plain listener, a TLS one and
 * a TLS one that asks for a client certificate, on free loopback ports, with certificates made
 * by openssl.
 */
public class VNPTClientTest {

	/**
	 * The folder exists before startBroker runs and is deleted after the last test. It holds the
	 * certificates, the broker config, the logs and the client stores.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Process broker;
	private static String clientCertBroker;
	private static File dir;

	private static final String CERTIFICATES = "set -e\n"
			+ "openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 1 -subj /CN=test-ca\n"
			+ "for name in server client; do\n"
			+ "	openssl req -newkey rsa:2048 -nodes -keyout $name.key -out $name.csr -subj /CN=localhost\n"
			+ "done\n"
			+ "printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\\n' > server.ext\n"
			+ "openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 1 -extfile server.ext -out server.crt\n"
			+ "openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 1 -out client.crt\n"
			+ "openssl pkcs8 -topk8 -in client.key -passout pass:secret -out client-encrypted.key\n";

	@BeforeClass
	public static void startBroker() throws Exception {
		dir = folder.getRoot();
		// openssl's output goes to a log in the folder instead of the test output.
		Process openssl = new ProcessBuilder("bash", "-c", CERTIFICATES).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "openssl.log")).start();
		assertEquals(0, openssl.waitFor());

		// In order, these are the ports for the plain listener, the TLS listener and the TLS
		// listener that needs a client certificate.
		int[] ports = { freePort(), freePort(), freePort() };
		String tls = "cafile ca.crt\ncertfile server.crt\nkeyfile server.key\n";
		PrintWriter config = new PrintWriter(new File(dir, "mosquitto.conf"));
		// The TLS lines follow each listener they are meant for. allow_anonymous lets clients
		// connect without credentials.
		config.print("user root\nallow_anonymous true\n" + "listener " + ports[0] + " 127.0.0.1\n" + "listener "
				+ ports[1] + " 127.0.0.1\n" + tls + "listener " + ports[2] + " 127.0.0.1\n" + tls
				+ "require_certificate true\n");
		config.close();
		// Uses the usual system path if mosquitto is installed there, and otherwise looks it up on
		// PATH.
		String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
		broker = new ProcessBuilder(mosquitto, "-c", "mosquitto.conf").directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "mosquitto.log")).start();
		// Tests start only after every port accepts a connection. Each port gets up to 100 tries
		// 100 ms apart, about ten seconds, before the assertion fails.
		for (int port : ports) {
			for (int i = 0;; i++) {
				try {
					new Socket("127.0.0.1", port).close();
					break;
				} catch (IOException e) {
					assertTrue("mosquitto does not listen", i < 100);
					Thread.sleep(100);
				}
			}
		}
		// Hosts in the TLS URIs are localhost, a name that the server certificate covers.
		Constants.BROKER = "tcp://127.0.0.1:" + ports[0];
		Constants.BROKER_TLS = "ssl://localhost:" + ports[1];
		clientCertBroker = "ssl://localhost:" + ports[2];
	}

	@AfterClass
	public static void stopBroker() {
		broker.destroy();
	}

	/**
	 * Port 0 makes the OS pick a free port. The socket is closed before returning, so the broker
	 * can bind the port, or, as at the end of this file, nothing listens on it.
	 */
	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static String path(String name) {
		return new File(dir, name).getPath();
	}

	private static VNPTClient connected(String clientId) throws Exception {
		VNPTClient client = new VNPTClient(clientId, false);
		// No CA, certificate, key or password is given, since the plain listener needs none.
		client.connect(null, null, null, null);
		return client;
	}

	private static Recorder subscribed(String clientId, String topic) throws Exception {
		Recorder recorder = new Recorder();
		connected(clientId).subscribe(topic, recorder);
		return recorder;
	}

	/**
	 * Records what a handler is given: "topic message" for a message, "delivered topic" for a
	 * delivery.
	 */
	private static class Recorder extends VNPTClientEventHandle {

		/**
		 * Handler calls come from a thread other than the test's. The blocking queue hands entries
		 * over and lets next wait for them.
		 */
		private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

		@Override
		public void onMessageArrived(String topic, String message) {
			received.add(topic + " " + message);
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// Only the first topic is recorded; each publish in these tests uses one topic.
			received.add("delivered " + token.getTopics()[0]);
		}

		String next() throws InterruptedException {
			// Returns null after ten seconds with no entry, so a missing message fails the
			// assertion instead of hanging the test.
			return received.poll(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * A device in a process of its own, which connects and waits to be killed.
	 */
	public static class Device {

		/**
		 * args[0] is the broker and args[1] the client id. Sleeping keeps the connection open
		 * until the test kills the process.
		 */
		public static void main(String[] args) throws Exception {
			new VNPTClient(args[1], args[0]).connect(null, null, null, null);
			Thread.sleep(60000);
		}
	}

	@Test
	public void connectAnnouncesOnlineAndLeavesTheOfflineWill() throws Exception {
		Recorder watcher = new Recorder();
		VNPTClient watching = connected("watch1");
		watching.subscribe(Constants.CLIENT_ONLINE, watcher);
		watching.subscribe(Constants.CLIENT_OFFLINE, watcher);
		// Runs Device.main in a new JVM with this JVM's java and class path, so killing it cuts
		// the connection without affecting the test's own clients.
		Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Device.class.getName(), Constants.BROKER, "dev1").inheritIO()
				.start();
		try {
			String online = watcher.next();
			// Only the start of the online message is checked.
			assertTrue(online, online.startsWith(Constants.CLIENT_ONLINE + " dev1|online|"));
			// Killed, the device's socket closes without a DISCONNECT, so the broker sends the will.
			device.destroyForcibly();
			// The expected will is derived from the recorded online line by replacing every
			// "online" with "offline".
			assertEquals(online.replace("online", "offline"), watcher.next());
		} finally {
			// Kills the process even when an assertion fails first, so no process outlives the
			// test.
			device.destroyForcibly();
		}
	}

	@Test
	public void publishesTextAndBytes() throws Exception {
		Recorder watcher = subscribed("watch2", "test/publish");
		VNPTClient client = connected("pub2");
		Recorder listener = new Recorder();
		// The listener given to publishMesage is the one that receives deliveryComplete for this
		// publish.
		client.publishMesage("test/publish", "hello", listener);
		client.publishByteArray("test/publish", "bytes".getBytes("UTF-8"));
		// Both publishes come from one client on one topic, so they arrive in the order they were
		// sent.
		assertEquals("test/publish hello", watcher.next());
		assertEquals("test/publish bytes", watcher.next());
		assertEquals("delivered test/publish", listener.next());
	}

	@Test
	public void subscribeRoutesArrivalsToTheirHandlerUntilUnsubscribe() throws Exception {
		VNPTClient client = connected("sub3");
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		client.subscribe("test/first", first);
		client.subscribe("test/second", second);
		VNPTClient publisher = connected("pub3");
		publisher.publishMesage("test/second", "two");
		// Publishing in the reverse order of subscribing shows that each arrival goes to its own
		// topic's handler.
		publisher.publishMesage("test/first", "one");
		assertEquals("test/first one", first.next());
		assertEquals("test/second two", second.next());

		client.unsubscribe("test/first");
		publisher.publishMesage("test/first", "again");
		publisher.publishMesage("test/second", "after");
		assertEquals("test/second after", second.next());
		// Checked only after "after" has arrived, which the same publisher sent later than
		// "again".
		assertTrue(first.received.isEmpty());
	}

	@Test
	public void followsTheDeviceTopics() throws Exception {
		// An underscore in the id stays in the device's own topics
		VNPTClient device = connected("dev_4");
		Recorder command = new Recorder();
		Recorder alarm = new Recorder();
		Recorder info = new Recorder();
		Recorder register = new Recorder();
		device.subscribeCommand(command);
		device.subscribeAlarm(alarm);
		device.subscribeDeviceInfo(info);
		device.subscribeDeviceRegister(register);
		VNPTClient publisher = connected("pub4");
		// The info and register topics name dev9, not the device's own id, yet reach its handlers.
		publisher.publishMesage("/IN-CSB1/command/serial-dev_4", "reboot");
		publisher.publishMesage("/IN-CSB1/alarm/userid-dev_4", "fire");
		publisher.publishMesage("/IN-CSB1/DEVICE/dev9/info", "up");
		publisher.publishMesage("IN-CSB/REG_COMMAND/dev9", "join");
		assertEquals("/IN-CSB1/command/serial-dev_4 reboot", command.next());
		assertEquals("/IN-CSB1/alarm/userid-dev_4 fire", alarm.next());
		assertEquals("/IN-CSB1/DEVICE/dev9/info up", info.next());
		assertEquals("IN-CSB/REG_COMMAND/dev9 join", register.next());
	}

	@Test
	public void disconnectLeavesWithoutTheWill() throws Exception {
		Recorder offline = subscribed("watch5", Constants.CLIENT_OFFLINE);
		VNPTClient client = connected("dev5");
		client.subscribe("test/gone", new Recorder());
		client.disconnect();
		assertFalse(client.isConnected());
		// Nothing arrives on the offline topic within one second, so a clean disconnect sends no
		// will.
		assertNull(offline.received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void pushMessageClientHelpersSubscribe() throws Exception {
		Recorder command = new Recorder();
		Recorder topic = new Recorder();
		PushMessageClient.subscribeCommand(Constants.BROKER, "dev6", null, null, null, null, command);
		// The last argument is a fresh directory for this client's store.
		PushMessageClient.subscribe("dev7", "test/helper", null, null, null, null, topic, folder.newFolder().getPath());
		VNPTClient publisher = connected("pub6");
		publisher.publishMesage("/IN-CSB1/command/serial-dev6", "c");
		publisher.publishMesage("test/helper", "t");
		assertEquals("/IN-CSB1/command/serial-dev6 c", command.next());
		assertEquals("test/helper t", topic.next());
	}

	@Test
	public void connectsOverTls() throws Exception {
		// The CA as a file path, through the common call on Constants.BROKER_TLS
		Recorder command = new Recorder();
		// Takes no broker URI; as the comment above says, it connects to Constants.BROKER_TLS.
		PushMessageClient.subscribeCommand("tls1", path("ca.crt"), null, null, null, command);
		// The CA as PEM text
		VNPTClient pem = new VNPTClient("tls2", true);
		// Passes the CA's PEM content itself, where the call above used a file path.
		pem.connect(new String(Files.readAllBytes(new File(dir, "ca.crt").toPath()), "UTF-8"), null, null, null);
		pem.publishMesage("/IN-CSB1/command/serial-tls1", "over tls");
		assertEquals("/IN-CSB1/command/serial-tls1 over tls", command.next());

		// A client certificate with a password-protected key, where the broker asks for one
		Recorder watcher = subscribed("watch7", "test/tls");
		VNPTClient withCert = new VNPTClient("tls3", clientCertBroker);
		// "secret" matches the -passout given when CERTIFICATES encrypted the client key.
		withCert.connect(path("ca.crt"), path("client.crt"), path("client-encrypted.key"), "secret");
		withCert.publishMesage("test/tls", "with cert");
		assertEquals("test/tls with cert", watcher.next());

		VNPTClient withoutCert = new VNPTClient("tls4", clientCertBroker);
		// Reconnect is turned off so the failed connect leaves no retries running; the retry test
		// below shows that they continue otherwise.
		withoutCert.setReConnect(false);
		try {
			withoutCert.connect(path("ca.crt"), null, null, null);
			fail();
		} catch (MqttException e) {
			assertFalse(withoutCert.isConnected());
		}
	}

	@Test
	public void withNoBrokerConnectThrowsAndPublishReturns() throws Exception {
		// Nothing listens on the fresh port, so connect fails. The later publish is only required
		// to return.
		VNPTClient client = new VNPTClient("dev8", "tcp://127.0.0.1:" + freePort());
		try {
			client.connect(null, null, null, null);
			fail();
		} catch (MqttException e) {
			assertFalse(client.isConnected());
		}
		client.publishMesage("test/none", "lost");
	}

	@Test
	public void reconnectsAfterTheConnectionDropsAndKeepsItsSubscriptions() throws Exception {
		VNPTClient client = connected("dev9");
		// A short check interval lets the reconnect happen within the polling loop below.
		client.setIntervalCheckStatus(100);
		Recorder handler = new Recorder();
		client.subscribe("test/reconnect", handler);
		// A second connection with the same MQTT client id makes the broker drop the first one.
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(false);
		new org.eclipse.paho.client.mqttv3.MqttClient(Constants.BROKER, client.getClientId(), new MemoryPersistence())
				.connect(options);
		VNPTClient publisher = connected("pub9");
		String arrived = null;
		// Messages published before the client has resubscribed are lost, so it republishes up to
		// 20 times, 500 ms apart. A message arriving shows that the client reconnected and its
		// subscription is active again.
		for (int i = 0; arrived == null && i < 20; i++) {
			publisher.publishMesage("test/reconnect", "back");
			arrived = handler.received.poll(500, TimeUnit.MILLISECONDS);
		}
		assertEquals("test/reconnect back", arrived);
	}

	@Test
	public void retriesAConnectionClosedBeforeAcceptedUntilReconnectIsOff() throws Exception {
		// Each accepted socket is closed at once, so every connect attempt ends before the broker
		// accepts it. The thread counts attempts and ends when closing is closed, because accept
		// then throws.
		final ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger attempts = new AtomicInteger();
		new Thread() {
			public void run() {
				try {
					while (true) {
						closing.accept().close();
						attempts.incrementAndGet();
					}
				} catch (IOException e) {
				}
			}
		}.start();
		VNPTClient client = new VNPTClient("dev10", "tcp://127.0.0.1:" + closing.getLocalPort());
		client.setIntervalCheckStatus(50);
		try {
			client.connect(null, null, null, null);
			fail();
		} catch (MqttException e) {
			// The retries go on behind the failure that connect throws
		}
		// Waits up to ten seconds for three accepted connections, the first attempt and at least
		// two retries.
		for (int i = 0; attempts.get() < 3 && i < 100; i++) {
			Thread.sleep(100);
		}
		assertTrue(attempts.get() >= 3);
		client.setReConnect(false);
		// The first second lets any retry already under way finish. The second second shows the
		// count no longer grows.
		Thread.sleep(1000);
		int stopped = attempts.get();
		Thread.sleep(1000);
		assertEquals(stopped, attempts.get());
		closing.close();
	}

	@Test
	public void clientWithADirectoryAnnouncesOnlineAndKeepsItsStoreThere() throws Exception {
		Recorder online = subscribed("watch11", Constants.CLIENT_ONLINE);
		File directory = folder.newFolder();
		VNPTClient client = new VNPTClient("dev11", Constants.BROKER, directory.getPath());
		client.connect(null, null, null, null);
		assertTrue(online.next().startsWith(Constants.CLIENT_ONLINE + " dev11|online|"));
		// Exactly one entry appears in the given directory after the connect.
		assertEquals(1, directory.list().length);
		assertEquals(Constants.BROKER, client.getBroker());
	}
}
