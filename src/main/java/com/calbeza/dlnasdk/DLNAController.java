package com.calbeza.dlnasdk;

import java.util.ArrayList;

/**
 * Keeps the list of renderers that the app can cast to.
 */
public class DLNAController {

	private static final ArrayList<Renderer> renderers = new ArrayList<Renderer>();

	public static void addRenderer(Renderer renderer) {
		synchronized (renderers) {
			renderers.add(renderer);
		}
	}

	public static void removeRenderer(Renderer renderer) {
		synchronized (renderers) {
			renderers.remove(renderer);
		}
	}

	/**
	 * Returns a copy taken under the lock.
	 */
	public static ArrayList<Renderer> getRenderers() {
		synchronized (renderers) {
			return new ArrayList<Renderer>(renderers);
		}
	}
}
