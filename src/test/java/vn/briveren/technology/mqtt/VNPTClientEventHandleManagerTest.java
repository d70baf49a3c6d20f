/*
 * Checks how VNPTClientEventHandleManager looks up handlers: an exact topic before a wildcard
 * filter, and the SUB and PUB maps kept apart. JUnit makes a new instance for each test method, so
 * each test starts from an empty manager.
 */
package vn.briveren.technology.mqtt;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static vn.briveren.technology.mqtt.constant.Constants.TOPIC_TYPE.PUB;
import static vn.briveren.technology.mqtt.constant.Constants.TOPIC_TYPE.SUB;

import org.junit.Test;

public class VNPTClientEventHandleManagerTest {

	private final VNPTClientEventHandleManager manager = new VNPTClientEventHandleManager();
	/**
	 * Three distinct handler objects, so assertSame shows which entry a lookup chose.
	 */
	private final VNPTClientEventHandle exact = handle();
	private final VNPTClientEventHandle oneLevel = handle();
	private final VNPTClientEventHandle allBelow = handle();

	private static VNPTClientEventHandle handle() {
		return new VNPTClientEventHandle() {

			@Override
			public void onMessageArrived(String topic, String message) {
			}
		};
	}

	@Test
	public void findsTheExactTopicFirstThenAMatchingFilter() {
		manager.addNewEventHandle("a/b", exact, SUB);
		manager.addNewEventHandle("a/+", oneLevel, SUB);
		manager.addNewEventHandle("x/#", allBelow, SUB);
		// "a/+" also matches "a/b", but the exact entry is returned before any filter is scanned.
		assertSame(exact, manager.getEventHandle("a/b", SUB));
		assertSame(oneLevel, manager.getEventHandle("a/c", SUB));
		// "+" matches exactly one level, so "a/c/d" matches no filter and the lookup returns null.
		assertNull(manager.getEventHandle("a/c/d", SUB));
		assertSame(allBelow, manager.getEventHandle("x/y/z", SUB));
		assertNull(manager.getEventHandle("b/x", SUB));
	}

	@Test
	public void keepsPublishHandlersApartAndRemovesThem() {
		manager.addNewEventHandle("a/b", exact, SUB);
		manager.addNewEventHandle("a/#", allBelow, PUB);
		assertSame(exact, manager.getEventHandle("a/b", SUB));
		// The same topic finds a different handler in each map.
		assertSame(allBelow, manager.getEventHandle("a/b", PUB));
		assertNull(manager.getEventHandle("a/c", SUB));

		// Removal is by the exact key in both maps, so the PUB filter stored under "a/#" survives
		// and still matches "a/b".
		manager.removeEventHandle("a/b");
		assertNull(manager.getEventHandle("a/b", SUB));
		assertSame(allBelow, manager.getEventHandle("a/b", PUB));
	}
}
