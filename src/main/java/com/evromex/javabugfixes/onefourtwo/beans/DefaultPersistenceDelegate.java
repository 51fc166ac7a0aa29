package com.evromex.javabugfixes.onefourtwo.beans;

import java.beans.ConstructorProperties;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

/**
 * Delegate, по умолчанию делающий то же, что java.beans.DefaultPersistenceDelegate
 * для данного типа: конструктор, названный @ConstructorProperties (если есть),
 * затем delegates суперклассов и свойства bean'а.
 */
public class DefaultPersistenceDelegate extends PersistenceDelegate {

	/** property change listener classes (keys), которые не пишутся */
	protected static Map ignorePropertyChangeListenerTypes;

	public DefaultPersistenceDelegate() {
	}

	public static Map getIgnorePropertyChangeListenerTypes() {
		if (ignorePropertyChangeListenerTypes == null) {
			ignorePropertyChangeListenerTypes = new Hashtable();
		}
		return ignorePropertyChangeListenerTypes;
	}

	protected Expression instantiate(Object oldInstance, Encoder out)
			throws Exception {
		java.beans.Expression exp = new JdkDelegate(
				getConstructorProperties(oldInstance.getClass())).instantiate(
				oldInstance, out.encoder);
		return new Expression(oldInstance, exp.getTarget(), exp.getMethodName(),
				exp.getArguments());
	}

	protected void initialize(Class type, Object oldInstance,
			Object newInstance, Encoder out) throws Exception {
		new JdkDelegate(null).initialize(type, oldInstance, newInstance,
				out.encoder);
	}

	/**
	 * Правило delegate'а без constructor properties: тот же класс.
	 */
	protected boolean mutatesTo(Object oldInstance, Object newInstance) {
		return newInstance != null
				&& oldInstance.getClass() == newInstance.getClass();
	}

	/**
	 * @return имена самого длинного @ConstructorProperties среди публичных
	 *         конструкторов, либо <code>null</code>
	 */
	protected static String[] getConstructorProperties(Class type) {
		String[] names = null;
		Constructor[] constructors = type.getConstructors();
		for (int i = 0; i < constructors.length; i++) {
			ConstructorProperties annotation = (ConstructorProperties) constructors[i]
					.getAnnotation(ConstructorProperties.class);
			if (annotation != null
					&& (names == null || names.length < annotation.value().length)) {
				names = annotation.value();
			}
		}
		return names;
	}

	/**
	 * Открывает этому пакету protected методы JDK delegate'а.
	 */
	static class JdkDelegate extends java.beans.DefaultPersistenceDelegate {

		JdkDelegate(String[] constructorPropertyNames) {
			super(constructorPropertyNames);
		}

		@Override
		protected java.beans.Expression instantiate(Object oldInstance,
				java.beans.Encoder out) {
			return super.instantiate(oldInstance, out);
		}

		@Override
		protected void initialize(Class<?> type, Object oldInstance,
				Object newInstance, java.beans.Encoder out) {
			super.initialize(type, oldInstance, newInstance, out);
		}
	}
}
