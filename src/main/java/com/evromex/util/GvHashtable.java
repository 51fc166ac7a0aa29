package com.evromex.util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Hashtable, ключи которого можно перебирать, пока другие потоки его
 * изменяют.
 */
public class GvHashtable<K, V> extends Hashtable<K, V> {

	public GvHashtable() {
		super();
	}

	/**
	 * @return копия множества ключей, снятая под блокировкой таблицы
	 */
	public synchronized Set<K> keySetCopy() {
		return new HashSet<K>(keySet());
	}
}
