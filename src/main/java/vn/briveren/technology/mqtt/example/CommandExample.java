package vn.briveren.technology.mqtt.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vn.briveren.technology.mqtt.PushMessageClient;
import vn.briveren.technology.mqtt.VNPTClient;
import vn.briveren.technology.mqtt.VNPTClientEventHandle;
import vn.briveren.technology.mqtt.constant.Constants;

/**
 * Subscribes a device to its commands, sends it one from a second client and prints what the
 * device receives. Arguments: the broker URI and the device serial, e.g. tcp://localhost:1883 dev01
 */
public class CommandExample {

	public static void main(String[] args) throws Exception {
		String broker = args[0];
		String serial = args[1];
		final CountDownLatch received = new CountDownLatch(1);
		PushMessageClient.subscribeCommand(broker, serial, null, null, null, null, new VNPTClientEventHandle() {

			@Override
			public void onMessageArrived(String topic, String message) {
				System.out.println("Device received on " + topic + ": " + message);
				received.countDown();
			}
		});

		VNPTClient sender = new VNPTClient("sender", broker);
		sender.connect(null, null, null, null);
		sender.publishMesage(Constants.TOPIC_COMMAND + serial, "reboot");
		boolean done = received.await(10, TimeUnit.SECONDS);
		sender.disconnect();
		// The device's client stays connected, so the program ends here.
		System.exit(done ? 0 : 1);
	}
}
