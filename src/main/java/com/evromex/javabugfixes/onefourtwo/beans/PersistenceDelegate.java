package com.evromex.javabugfixes.onefourtwo.beans;

/**
 * Persistence delegate, работающий с {@link Encoder}; внутри JDK encoder'а
 * его вызывает {@link Encoder.Bridge}.
 */
public abstract class PersistenceDelegate {

	/**
	 * @return выражение, создающее копию 'oldInstance'
	 */
	protected abstract Expression instantiate(Object oldInstance, Encoder out)
			throws Exception;

	/**
	 * Пишет statements, приводящие 'newInstance' в состояние 'oldInstance'.
	 */
	protected abstract void initialize(Class type, Object oldInstance,
			Object newInstance, Encoder out) throws Exception;

	/**
	 * @return <code>true</code>, если 'newInstance' можно привести к
	 *         'oldInstance' statement'ами
	 */
	protected abstract boolean mutatesTo(Object oldInstance, Object newInstance);
}
