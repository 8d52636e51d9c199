/*
 * Checks discovery end to end against two AppleTv servers on the build network's subnet. One is
 * advertised over JmDNS and listed under its own name; the other is silent and is listed only
 * after a scan, under a name built from its address. The test also checks selection, that a
 * stopped device leaves both AirPlayController's list and DLNAController's renderers, and that the
 * same AirPlayDevice object returns on restart.
 */
package com.calbeza.airplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calbeza.dlnasdk.DLNAController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppleTv;

/**
 * Runs inside the build's network namespace, whose /24 is 10.77.0.0.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayDiscoveryTest {

	@Test
	public void findsSelectsDropsAndRestoresDevices() throws Exception {
		AppleTv advertised = new AppleTv("10.77.0.250", "Living Room", null, false);
		AppleTv silent = new AppleTv("10.77.0.20", "Kitchen", null, true);
		advertised.start();
		silent.start();
		AirPlayController controller = new AirPlayController(RuntimeEnvironment.getApplication());
		controller.start();
		try {
			AirPlayDevice livingRoom = await("Living Room", true, 10);
			AirPlayDevice kitchen = await("Apple TV 10.77.0.20", true, 30);
			assertTrue(DLNAController.getRenderers().contains(livingRoom));
			assertTrue(DLNAController.getRenderers().contains(kitchen));

			assertTrue(AirPlayController.setSelectedDevice(kitchen.getId()));
			assertSame(kitchen, AirPlayController.getSelectedDevice());
			assertFalse(AirPlayController.setSelectedDevice("no such device"));

			silent.stop();
			// The probes start once the scan of the /24 is over, about 20 s in, and run every 3 s.
			await("Apple TV 10.77.0.20", false, 45);
			assertFalse(DLNAController.getRenderers().contains(kitchen));
			silent.start();
			assertSame(kitchen, await("Apple TV 10.77.0.20", true, 10));
		} finally {
			// The finally block stops both servers even when an assertion fails, so their ports
			// are released for later tests.
			controller.interrupt();
			advertised.stop();
			silent.stop();
		}
	}

	/**
	 * Polls every 100 ms for seconds times 10 tries, so 45 gives 450. It returns the lookup once
	 * presence matches listed, which gives null when waiting for removal, and throws
	 * AssertionError when time runs out.
	 */
	private static AirPlayDevice await(String name, boolean listed, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			AirPlayDevice device = find(name);
			if ((device != null) == listed) {
				return device;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(name + (listed ? " not listed" : " still listed"));
	}

	private static AirPlayDevice find(String name) {
		for (AirPlayDevice device : AirPlayController.getDeviceList()) {
			if (name.equals(device.getName())) {
				return device;
			}
		}
		return null;
	}
}
