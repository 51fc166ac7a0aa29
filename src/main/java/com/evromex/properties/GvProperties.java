package com.evromex.properties;

import com.evromex.persistence.GvPersistenceManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * Глобальные свойства (properties) приложения: одна разделяемая таблица.
 */
public class GvProperties {

	/** Источник (URL, поток), из которого восстановлен владелец свойств */
	public static final String kPROPERTY_SOURCE = "source";

	public static final String kPROPERTY_NAME = "name";

	/** Путь каталога конфигурации, по умолчанию 'config' в рабочем каталоге */
	public static final String kPROPERTY_CONFIGURATION_DIRECTORY = "configurationDirectory";

	/** Путь рабочего каталога, по умолчанию user.dir */
	public static final String kPROPERTY_WORKING_DIRECTORY = "workingDirectory";

	public static final String kPROPERTY_REGISTERED_PROPERTIES = "registeredProperties";

	protected static Map<String, Object> properties;

	protected static GvIPersistence persistenceService;

	protected static Map<String, Object> getProperties() {
		if (properties == null) {
			properties = new Hashtable<String, Object>();
		}
		return properties;
	}

	/**
	 * @return значение свойства 'name', либо его значение по умолчанию
	 */
	public static Object getProperty(String name) {
		Object value = getProperties().get(name);
		if (value == null) {
			if (kPROPERTY_WORKING_DIRECTORY.equals(name)) {
				value = System.getProperty("user.dir");
			} else if (kPROPERTY_CONFIGURATION_DIRECTORY.equals(name)) {
				value = new File((String) getProperty(kPROPERTY_WORKING_DIRECTORY),
						"config").getPath();
			}
		}
		return value;
	}

	/**
	 * Устанавливает свойство; <code>null</code> удаляет его.
	 */
	public static void setProperty(String name, Object value) {
		if (value == null) {
			getProperties().remove(name);
		} else {
			getProperties().put(name, value);
		}
	}

	/**
	 * @return <code>true</code> для свойств, которые не пишутся в архив
	 */
	public static boolean isTransientProperty(String name) {
		return kPROPERTY_SOURCE.equals(name);
	}

	/**
	 * @return разделяемый persistence service
	 */
	public static GvIPersistence getPersistenceService() {
		if (persistenceService == null) {
			persistenceService = new GvPersistenceManager().getSharedInstance();
		}
		return persistenceService;
	}
}
