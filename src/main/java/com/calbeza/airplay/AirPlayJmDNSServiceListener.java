/*
 * Feeds JmDNS discovery into AirPlayController's list: a new service only asks for its details,
 * the device is added once they resolve, and removal drops every listed device with that name.
 */
package com.calbeza.airplay;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Adds the AirPlay services that JmDNS finds to AirPlayController, and removes those that go.
 */
public class AirPlayJmDNSServiceListener implements ServiceListener {

	@Override
	public void serviceAdded(ServiceEvent event) {
		// The added event has no address yet; this request makes JmDNS call serviceResolved when
		// the details arrive.
		event.getDNS().requestServiceInfo(event.getType(), event.getName());
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		for (AirPlayDevice device : AirPlayController.getDeviceList()) {
			if (device.getName().equals(event.getName())) {
				AirPlayController.removeDevice(device.getId());
			}
		}
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		ServiceInfo info = event.getInfo();
		AirPlayController.addDevice(new AirPlayDevice(event.getName(), info.getInet4Addresses()[0], info.getPort()), false);
	}
}
