/*
 * Describes one AirPlay receiver as a DLNA Renderer of type AIRPLAY, holding its address, port and
 * a failure counter that AirPlayController's ping loop updates. The three-argument constructor
 * derives a stable id from the address and port, and AirPlayController uses that id as its device
 * map key.
 */
package com.calbeza.airplay;

import com.calbeza.dlnasdk.Renderer;
import com.calbeza.log.LoggerWrapper;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

public class AirPlayDevice extends Renderer {
	private static final Class<?> clazz = AirPlayDevice.class;
	private String id;
	private String name;
	private InetAddress inetAddress;
	private int port;
	private boolean registered;

    /**
     * Counts consecutive failed port probes and is reset to 0 by any successful one.
     */
    public long failCount = 0;

    public AirPlayDevice(String modelName,String UDN, InetAddress ip, int serverPort) {
		super(modelName, UDN, "AppleTV", "AppleTV", ip.toString());
        this.setType(RendererType.AIRPLAY);
	}

	public AirPlayDevice(String name, InetAddress inetAddress, int port) {
        super(name, name, "AppleTV", "AppleTV", inetAddress.toString());
		this.name = name;
		this.inetAddress = inetAddress;
		this.port = port;
		registered = true;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(inetAddress.getAddress());
			md.update(String.valueOf(port).getBytes("UTF-8"));
			// MD5 runs over the raw address bytes and then the port's decimal text, and the hash
			// is printed as 32 uppercase hex digits with leading zeros. The same address and port
			// therefore always give the same id.
			id = String.format("%032X", new BigInteger(1, md.digest()));
		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn(e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}
        this.setType(RendererType.AIRPLAY);
        uuid = id;
	}

	public String getName() {
		return name;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public int getPort() {
		return port;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Device{");
		sb.append("id='").append(getId()).append('\'');
		sb.append(", name='").append(name).append('\'');
		sb.append(", inetAddress='").append(inetAddress).append('\'');
		sb.append(", port=").append(port);
		sb.append('}');
		return sb.toString();
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
}
