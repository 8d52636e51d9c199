/*
 * A plain holder for a cast target whose fields are public and writable; the constructor leaves
 * uuid and type null, and type stays null until setType is called.
 */
package com.calbeza.dlnasdk;

/**
 * A device that the app can cast to.
 */
public class Renderer {

	public enum RendererType {AIRPLAY}

	public String name;
	public String udn;
	public String manufacturer;
	public String model;
	public String address;
	public String uuid;
	public RendererType type;

	public Renderer(String name, String udn, String manufacturer, String model, String address) {
		this.name = name;
		this.udn = udn;
		this.manufacturer = manufacturer;
		this.model = model;
		this.address = address;
	}

	public void setType(RendererType type) {
		this.type = type;
	}
}
