/*
 * Holds two named SLF4J loggers and two static on/off switches, both false until a setter changes
 * them.
 */
package com.valrotra.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalLog {
	public static final Logger LIFECYCLE = LoggerFactory.getLogger("ecenter.lifecycle");
	public static final Logger PROFILING = LoggerFactory.getLogger("ecenter.profiling");

	/**
	 * These flags are separate from the loggers' own levels: setting one changes no logger, so
	 * callers must check the flag themselves.
	 */
	private static boolean lifecycleEnabled = false;
	private static boolean profilingEnabled = false;

	public static boolean isLifecycleEnabled() {
		return lifecycleEnabled;
	}

	public static void setLifecycleEnabled(boolean lifecycleEnabled) {
		ExternalLog.lifecycleEnabled = lifecycleEnabled;
	}

	public static boolean isProfilingEnabled() {
		return profilingEnabled;
	}

	public static void setProfilingEnabled(boolean profilingEnabled) {
		ExternalLog.profilingEnabled = profilingEnabled;
	}

}
