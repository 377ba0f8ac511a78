/*
 * Static helpers that pass an error or a warning, with its cause, to one SLF4J logger named after
 * this class.
 */
package com.ez.graphs.viewer.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error log of the graphs plug-in.
 */
public class GraphsErrorLog {

	private static final Logger L = LoggerFactory.getLogger(GraphsErrorLog.class);

	public static void err(String msg, Exception e) {
		L.error(msg, e);
	}

	public static void warn(String msg, Throwable t) {
		L.warn(msg, t);
	}
}
