package com.calbeza.airplay;

import java.util.HashMap;
import java.util.Map;

/**
 * An answer of an AirPlay device: the status line and headers, and the content. The no-argument
 * form stands for a request that succeeded with nothing to read, so it says 200.
 */
public class AirDeviceResponse {

	private int responseCode = 200;
	private String responseMessage = "OK";
	private final String content;

	public AirDeviceResponse() {
		content = null;
	}

	/**
	 * The header's first line is the status line, such as "HTTP/1.1 401 Unauthorized".
	 */
	public AirDeviceResponse(String header, String content) {
		this.content = content;
		String[] status = header.split("\n", 2)[0].trim().split(" ", 3);
		responseCode = Integer.parseInt(status[1]);
		responseMessage = status.length > 2 ? status[2] : "";
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * The content's "key: value" lines, such as "duration: 83.12".
	 */
	public Map<String, String> getContentParameterMap() {
		Map<String, String> map = new HashMap<String, String>();
		if (content != null) {
			for (String line : content.split("\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		return map;
	}
}
