/*
 * Walks every interface and its addresses in the order the platform lists them, and stops at the
 * first IPv4 address that is not loopback.
 */
package com.calbeza.dlnasdk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

	/**
	 * This machine's first non-loopback IPv4 address as text, null when there is none.
	 */
	public static String getLocalIpAddress() {
		// A SocketException while listing gives the same null as finding no address.
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// IPv6 addresses are skipped even when they are the only ones besides
					// loopback.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return null;
	}
}
