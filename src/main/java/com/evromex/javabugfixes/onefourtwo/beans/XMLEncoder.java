package com.evromex.javabugfixes.onefourtwo.beans;

import java.io.OutputStream;

/**
 * XMLEncoder: пишет граф объектов в формате JDK XMLEncoder'а.
 */
public class XMLEncoder extends Encoder {

	/** поток, в который пишется XML */
	protected OutputStream out;

	public XMLEncoder(OutputStream out) {
		this.out = out;
		setEncoder(new java.beans.XMLEncoder(out) {
			@Override
			public void writeStatement(java.beans.Statement oldStm) {
				if (!isIgnoredListener(oldStm)) {
					super.writeStatement(oldStm);
				}
			}
		});
	}

	/**
	 * @return <code>true</code> для addPropertyChangeListener со слушателем
	 *         игнорируемого типа
	 * @see DefaultPersistenceDelegate#getIgnorePropertyChangeListenerTypes()
	 */
	protected boolean isIgnoredListener(java.beans.Statement stm) {
		Object[] args = stm.getArguments();
		Object listener = args.length > 0 ? args[args.length - 1] : null;
		return "addPropertyChangeListener".equals(stm.getMethodName())
				&& listener != null
				&& DefaultPersistenceDelegate.getIgnorePropertyChangeListenerTypes()
						.containsKey(listener.getClass());
	}

	/**
	 * Пишет 'o'; запрос остановки, не снятый при кодировании, бросается.
	 */
	public void writeObject(Object o) throws Exception {
		throwStopRequested();
		((java.beans.XMLEncoder) encoder).writeObject(o);
		throwStopRequested();
	}

	public void flush() {
		((java.beans.XMLEncoder) encoder).flush();
	}

	/**
	 * Дописывает архив и закрывает поток.
	 */
	public void close() {
		((java.beans.XMLEncoder) encoder).close();
	}
}
