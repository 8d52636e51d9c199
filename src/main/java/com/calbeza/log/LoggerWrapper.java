package com.calbeza.log;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the class that asked for it.
 */
public class LoggerWrapper {

	private final String tag;

	private LoggerWrapper(String tag) {
		this.tag = tag;
	}

	public static LoggerWrapper getLogger(Class<?> clazz) {
		return new LoggerWrapper(clazz.getSimpleName());
	}

	public void info(String message) {
		Log.i(tag, message);
	}

	public void warn(String message) {
		Log.w(tag, message);
	}

	public void error(String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
