package com.evromex.properties.datastore;

import java.util.Map;

/**
 * Хранилище свойств (properties store).
 */
public interface GvIPropertiesStore {

	public Object getProperty(String propertyName);

	public void setProperty(String propertyName, Object value);

	public Map getPropertiesMap();

	/**
	 * @return идентификатор, уникальный для каждого instance'а
	 */
	public int getInstanceId();
}
