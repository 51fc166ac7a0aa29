package com.evromex.util;

import java.util.Hashtable;

/**
 * Hashtable, заполняемый при создании.
 */
public class InitializableHashtable<K, V> extends Hashtable<K, V> {

	/**
	 * @param entries
	 *            строки {key, value}
	 */
	public InitializableHashtable(Object[][] entries) {
		super();
		for (int i = 0; i < entries.length; i++) {
			put((K) entries[i][0], (V) entries[i][1]);
		}
	}
}
