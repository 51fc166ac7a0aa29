package com.evromex.properties.datastore;

import com.evromex.properties.GvProperties;
import com.evromex.util.logger.GvLogger;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Таблица свойств: хранилище свойств, которое само является их владельцем.
 * <p>
 * Значение свойства берется из таблицы, иначе из начального значения
 * (getPropertyInitialValue, запоминается), иначе из статического
 * getPropertyDefaultValue класса объекта.
 * </p>
 */
public class GvPropertiesTable implements GvIPropertiesStore, GvIPropertiesOwner {

	protected static final AtomicInteger kINSTANCE_COUNTER = new AtomicInteger();

	protected final int instanceId = kINSTANCE_COUNTER.incrementAndGet();

	protected Map<String, Object> propertiesMap;

	public GvPropertiesTable() {
		initialize();
	}

	/**
	 * @param properties
	 *            строки {key, value}
	 */
	public GvPropertiesTable(Object[][] properties) {
		this();
		for (int i = 0; i < properties.length; i++) {
			setProperty((String) properties[i][0], properties[i][1]);
		}
	}

	/**
	 * Hook, вызываемый конструкторами.
	 */
	protected void initialize() {
	}

	/**
	 * @return запись конфигурации для 'target': глобальное свойство с именем
	 *         его класса
	 */
	public Object getConfiguration(Object target) {
		return GvProperties.getProperty(target.getClass().getName());
	}

	public int getInstanceId() {
		return instanceId;
	}

	public GvIPropertiesStore getProperties() {
		return this;
	}

	public Map getPropertiesMap() {
		if (propertiesMap == null) {
			propertiesMap = new Hashtable<String, Object>();
		}
		return propertiesMap;
	}

	public Object getProperty(String propertyName) {
		Object value = getPropertiesMap().get(propertyName);
		if (value == null) {
			value = getPropertyInitialValue(propertyName);
			if (value != null) {
				setProperty(propertyName, value);
			} else {
				try {
					value = getClass().getMethod("getPropertyDefaultValue",
							String.class).invoke(null, propertyName);
				} catch (Exception e) {
					GvLogger.logError(this, e);
				}
			}
		}
		return value;
	}

	/**
	 * @return значение свойства по умолчанию; здесь <code>null</code>
	 */
	public static Object getPropertyDefaultValue(String propertyName) {
		return null;
	}

	/**
	 * @return начальное значение свойства; здесь <code>null</code>
	 */
	public Object getPropertyInitialValue(String propertyName) {
		return null;
	}

	public void removeProperty(String propertyName) {
		getPropertiesMap().remove(propertyName);
	}

	/**
	 * Добавляет все элементы 'properties'.
	 */
	public void setProperties(Map properties) {
		getPropertiesMap().putAll(properties);
	}

	/**
	 * Устанавливает свойство; <code>null</code> удаляет его.
	 */
	public void setProperty(String propertyName, Object value) {
		if (value == null) {
			removeProperty(propertyName);
		} else {
			getPropertiesMap().put(propertyName, value);
		}
	}

	/**
	 * Как setProperty; так свойства пишутся в архив.
	 */
	public void setPropertyExternal(String propertyName, Object value) {
		setProperty(propertyName, value);
	}
}
