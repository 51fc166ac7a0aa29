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
		setEncoder(new java.beans.XMLEncoder(out));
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
