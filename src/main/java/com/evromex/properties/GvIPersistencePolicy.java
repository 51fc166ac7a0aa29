package com.evromex.properties;

/**
 * Политика сохранения (persistence policy): когда, как и каким агентом
 * сохраняется объект.
 */
public interface GvIPersistencePolicy {

	public static final String kPROPERTY_TRIGGER_TYPE = "triggerType";

	public static final String kPROPERTY_TRIGGER_VALUE = "triggerValue";

	public static final String kPROPERTY_HISTORY_TYPE = "historyType";

	public static final String kPROPERTY_HISTORY_LENGTH = "historyLength";

	public static final String kPROPERTY_PERSISTENCE_AGENT = "persistenceAgent";

	public static final String kPROPERTY_PERSISTENCE_AGENT_CLASSNAME = "persistenceAgentClassname";

	/** Стандартные политики */
	public enum Standard {
		kON_ANY_CHANGE, kEACH_SECOND, kEACH_MINUTE
	}

	public Object getProperty(String propertyName);

	public GvIPersistenceAgent getPersistenceAgent();

	/**
	 * @return интервал сохранения в миллисекундах
	 */
	public long getTimeValue();
}
