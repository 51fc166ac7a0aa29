package com.evromex.util.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Журнал (log) библиотеки: пишет через java.util.logging под именем класса
 * источника сообщения.
 */
public class GvLogger {

	/** Уровень, при котором рапортуется всё */
	public static final Integer kLOGLEVEL_ALL = Integer.valueOf(Level.ALL.intValue());

	public static void logError(Object source, Throwable t) {
		log(source, Level.SEVERE, String.valueOf(t), t);
	}

	public static void logError(Object source, String message) {
		log(source, Level.SEVERE, message, null);
	}

	/**
	 * @param bStackTrace
	 *            писать ли stack trace 't', иначе только его описание
	 */
	public static void logError(Object source, String message, Throwable t,
			boolean bStackTrace) {
		if (bStackTrace) {
			log(source, Level.SEVERE, message, t);
		} else {
			log(source, Level.SEVERE, message + " " + t, null);
		}
	}

	public static void logWarning(Object source, String message) {
		log(source, Level.WARNING, message, null);
	}

	public static void logInfo(Object source, String message) {
		log(source, Level.INFO, message, null);
	}

	public static void logDebug(Object source, String message) {
		log(source, Level.FINE, message, null);
	}

	/**
	 * @param source
	 *            Class или instance, от имени которого пишется сообщение
	 */
	protected static void log(Object source, Level level, String message,
			Throwable t) {
		Class sourceClass = (source instanceof Class) ? (Class) source
				: source.getClass();
		Logger.getLogger(sourceClass.getName()).logp(level,
				sourceClass.getName(), null, message, t);
	}
}
