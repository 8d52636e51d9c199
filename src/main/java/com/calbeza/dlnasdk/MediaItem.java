package com.calbeza.dlnasdk;

/**
 * A piece of media to cast: its uri and its type.
 */
public class MediaItem {

	public enum MediaType {AUDIO, VIDEO, IMAGE}

	private String uri;
	private final MediaType mediaType;

	public MediaItem(String uri, MediaType mediaType) {
		this.uri = uri;
		this.mediaType = mediaType;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public MediaType getMediaType() {
		return mediaType;
	}
}
