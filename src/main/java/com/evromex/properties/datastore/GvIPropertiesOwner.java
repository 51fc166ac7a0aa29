/*
 * Gives access to an object's property store and to single property values.
 */
package com.evromex.properties.datastore;

/**
 * Владелец свойств (properties owner).
 */
public interface GvIPropertiesOwner {

	public GvIPropertiesStore getProperties();

	public Object getProperty(String propertyName);
}
