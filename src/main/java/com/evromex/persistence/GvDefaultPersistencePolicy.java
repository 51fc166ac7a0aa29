package com.evromex.persistence;

import com.evromex.properties.GvIPersistenceAgent;
import com.evromex.properties.GvIPersistencePolicy;
import com.evromex.properties.datastore.GvIPropertiesStore;
import com.evromex.properties.datastore.GvPropertiesTable;
import com.evromex.util.logger.GvLogger;

/**
 * <title>GvDefaultPersistencePolicy</title><br>
 * <p>Defines the persistence publishers applicable to a class definition
 * <p>
 * <ol>
 * <li>Where the class specific archive file is located
 * <li>The type and length of history to be maintained for the class/data publisher
 * <li>The persistence event (trigger) that causes a compensatory (custom)
 * persist of class/data publisher definition
 * <li>The type of agent responsible for marshalling storage archives
 * <ol>
 *
 * A configuration entry for this policy is read to
 * create/customize the policy if available.</li>
 *
 * @see GvIPersistencePolicy
 */
public class GvDefaultPersistencePolicy extends GvPropertiesTable
	implements GvIPersistencePolicy
{

	public static final String kPROPERTY_TRIGGER_TYPE_DEFAULT = "explicit";
	public static final String kPROPERTY_HISTORY_TYPE_DEFAULT = "historyNone";

	/**
	 * Constructs the default persistence policy instance
	 */
	public GvDefaultPersistencePolicy() {
		super();
	}

    /**
     * Constructs the default persistence policy instance with the indicated initial entries
     *
     */
    public GvDefaultPersistencePolicy( Object[][] properties) {
    	super(properties);
    }

    /**
     * @return Returns the historyLength.
     */
    public int getHistoryLength() {
    	String  prop = (String)getProperty(kPROPERTY_HISTORY_LENGTH);
    	return prop != null ? Integer.parseInt(prop) : 0;
    }

    /**
     * @return Returns the historyType.
     */
    public String getHistoryType() {
        return (String)getProperty(kPROPERTY_HISTORY_TYPE);
    }

    /**
     * @return Returns the pesistenceAgent.
     */
    public GvIPersistenceAgent getPersistenceAgent() {
        return (GvIPersistenceAgent)getProperty(kPROPERTY_PERSISTENCE_AGENT);
    }

    /**
     * @see GvPropertiesTable#getPropertyDefaultValue(String)
     */
	public static Object getPropertyDefaultValue(String propertyName) {
        Object retVal = null;

        if (propertyName == kPROPERTY_HISTORY_TYPE ) {
            retVal = kPROPERTY_HISTORY_TYPE_DEFAULT;
        }
        else if ( propertyName == kPROPERTY_TRIGGER_TYPE) {
        	retVal = kPROPERTY_TRIGGER_TYPE_DEFAULT;
        }
        else if ( propertyName == kPROPERTY_PERSISTENCE_AGENT_CLASSNAME) {
        	retVal = GvDefaultPersistenceAgent.class.getName();
        }
        else {
        	retVal = GvPropertiesTable.getPropertyDefaultValue(propertyName);
        }

        return retVal;
    }

    /**
     * @see GvPropertiesTable#getPropertyInitialValue(String)
     *
     * Constructs the initial value of the persistence agent
     */
    public Object getPropertyInitialValue(String propertyName) {
        Object retVal = null;

        if (propertyName == kPROPERTY_PERSISTENCE_AGENT) {
			String classname = (String)getProperty(kPROPERTY_PERSISTENCE_AGENT_CLASSNAME);
			if ( classname != null) {
		    	try {
		    		retVal = Class.forName(classname).newInstance();
				}
		    	catch (Exception e) {
		    		GvLogger.logError(this,e);
		    	}
			}
    	}
    	else {
        	retVal = super.getPropertyInitialValue(propertyName);
        }

        return retVal;
    }

    /**
     * @return trigger value as a long integer
     */
    public long getTimeValue() {
    	String triggerValue = getTriggerValue();
    	return triggerValue != null ? Long.parseLong(triggerValue) : 0;
    }

    /**
     * @return the triggerType
     */
    public String getTriggerType() {
    	return (String) getProperty(kPROPERTY_TRIGGER_TYPE);
    }

    /**
     * @return the triggerValue
     */
    public String getTriggerValue() {
    	return (String) getProperty(kPROPERTY_TRIGGER_VALUE);
    }

	/**
	 * @see GvPropertiesTable#initialize()
	 */
	protected void initialize() {
		super.initialize();

	    Object configuration = getConfiguration(this);

		if ( configuration != null && configuration instanceof GvIPropertiesStore) {
			setProperties(((GvIPropertiesStore)configuration).getPropertiesMap());
    	}
}

}
