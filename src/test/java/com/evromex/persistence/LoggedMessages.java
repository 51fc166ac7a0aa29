/*
 * Collects the messages a class's named logger receives while attached: construction adds this
 * handler and close removes it, so a try-with-resources block collects what is logged inside it.
 */
package com.evromex.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The messages logged under a class's name while it is open. */
class LoggedMessages extends Handler implements AutoCloseable {
	final List<String> messages = new ArrayList<>();
	final Logger logger;

	LoggedMessages(Class<?> source) {
		logger = Logger.getLogger(source.getName());
		logger.addHandler(this);
	}

	public void publish(LogRecord record) {
		// Keeps the raw message text, before any parameters are formatted into it.
		messages.add(record.getMessage());
	}

	public void flush() {
	}

	public void close() {
		logger.removeHandler(this);
	}
}
