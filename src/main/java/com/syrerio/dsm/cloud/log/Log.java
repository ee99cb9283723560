/*
 * Wraps SLF4J in static calls that take an object, a class or a logger name as the first argument.
 * Every method resolves the logger on each call and checks the level before formatting, so
 * disabled records cost little. entry and exit write at trace, trace and exception at debug, and
 * ffdc always at error.
 */
package com.syrerio.dsm.cloud.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging over SLF4J. The first argument of every method names the logger: a Class by its
 * name, a String as it is, and any other object by its class name. A message is formatted with
 * String.format only when arguments follow it, so object names passed as the message may hold '%'.
 */
public class Log {

	/** The logger the Azure client writes its own wire records to. */
	private static final String CLOUD_CLIENT_LOGGER = "com.microsoft.azure.storage";

	static {
		// SLF4J is bound here, while the class initialises, so a thread that logs while another
		// is first using SLF4J waits for the binding instead of getting a stand-in logger, which
		// CloudHandler.setRootLogLevel could not cast to logback's Logger.
		LoggerFactory.getILoggerFactory();
	}

	private static Logger logger(Object who) {
		if (who instanceof Class) {
			return LoggerFactory.getLogger((Class<?>) who);
		}
		if (who instanceof String) {
			return LoggerFactory.getLogger((String) who);
		}
		// Any other object, such as a provider instance, is named by its runtime class; who must
		// not be null.
		return LoggerFactory.getLogger(who.getClass());
	}

	private static String format(String fmt, Object... args) {
		// With arguments, String.format applies, so a format that does not match them throws
		// IllegalFormatException from the logging call itself.
		if (args == null || args.length == 0) {
			return fmt;
		}
		return String.format(fmt, args);
	}

	/** Trace record of entry into a method. */
	public static void entry(Object who, String method) {
		Logger log = logger(who);
		// Checking the level first skips building the record when trace is off.
		if (log.isTraceEnabled()) {
			log.trace("{} entry", method);
		}
	}

	/** Trace record of entry into a method, with a message. */
	public static void entry(Object who, String method, String fmt, Object... args) {
		Logger log = logger(who);
		if (log.isTraceEnabled()) {
			// format runs only inside the level check, so disabled tracing never pays for
			// String.format.
			log.trace("{} entry: {}", method, format(fmt, args));
		}
	}

	/** Trace record of exit from a method. */
	public static void exit(Object who, String method) {
		Logger log = logger(who);
		if (log.isTraceEnabled()) {
			log.trace("{} exit", method);
		}
	}

	/** Trace record of exit from a method with its result. */
	public static void exit(Object who, String method, Object result) {
		Logger log = logger(who);
		if (log.isTraceEnabled()) {
			log.trace("{} exit: {}", method, result);
		}
	}

	/** Trace record of exit from a method, with a message. */
	public static void exit(Object who, String method, String fmt, Object... args) {
		Logger log = logger(who);
		if (log.isTraceEnabled()) {
			log.trace("{} exit: {}", method, format(fmt, args));
		}
	}

	/** Debug record from inside a method. */
	public static void trace(Object who, String method, String fmt, Object... args) {
		Logger log = logger(who);
		// trace writes at debug level, so these records appear whenever debug is enabled for that
		// logger.
		if (log.isDebugEnabled()) {
			log.debug("{}: {}", method, format(fmt, args));
		}
	}

	/** First-failure record, at error level. */
	public static void ffdc(Object who, String method, String msg) {
		// There is no level check: error records always go to SLF4J.
		logger(who).error("{}: {}", method, msg);
	}

	/** First-failure record with its throwable, at error level. */
	public static void ffdc(Object who, String method, String msg, Throwable t) {
		// The message is joined by concatenation because the throwable takes the argument slot
		// that would otherwise fill a placeholder.
		logger(who).error(method + ": " + msg, t);
	}

	/** The throwable with its stack; a null throwable logs nothing. */
	public static void exception(Object who, String method, Throwable t) {
		Logger log = logger(who);
		if (t != null && log.isDebugEnabled()) {
			log.debug(method + ": exception", t);
		}
	}

	/** True when the cloud client's own logger records debug, so its wire logging is worth turning on. */
	public static boolean isCloudClientTraceOn() {
		// Looks up the Azure client's own logger by name, so its level is judged apart from this
		// code's loggers.
		return LoggerFactory.getLogger(CLOUD_CLIENT_LOGGER).isDebugEnabled();
	}
}
