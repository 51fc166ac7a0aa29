/*
 * Encodes a GvIPropertiesStore as statements that bring a fresh store in line with the old one:
 * removeProperty for keys only the new store holds, then setPropertyExternal for each
 * non-transient key whose value differs.
 */
package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;
import com.evromex.properties.GvProperties;
import com.evromex.properties.datastore.GvIPropertiesStore;
import com.evromex.util.logger.GvLogger;

import java.util.Iterator;
import java.util.Map;

public class GvPropertiesTablePersistenceDelegate extends DefaultPersistenceDelegate {

	protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) throws Exception {

		GvIPropertiesStore oldStore = (GvIPropertiesStore) oldInstance;
		Map oldMap = oldStore.getPropertiesMap();

		GvIPropertiesStore newStore = (GvIPropertiesStore) newInstance;
		Map newMap = (newStore != null ? newStore.getPropertiesMap() : null);
		Map register = (Map) GvProperties.getProperty(GvProperties.kPROPERTY_REGISTERED_PROPERTIES);

		try {
			if (newStore != null) {
				Object[] newKeys = newMap.keySet().toArray();
				for (int i = 0; i < newKeys.length; i++) {
					Object newKey = newKeys[i];
					// containsKey rather than get, so a key the old store maps to null is still
					// not removed.
					if (!oldMap.containsKey(newKey)) {
						out.writeStatement(new Statement(oldInstance, "removeProperty", new Object[] {newKey}));    
					}
				}
			}

			Iterator oldKeys = oldMap.keySet().iterator();
			while (oldKeys.hasNext()) {
				String oldKey = (String) oldKeys.next();
				// Transient properties are never compared or written.
				if (GvProperties.isTransientProperty(oldKey)) {
					continue;
				}
				Object oldValue = oldMap.get(oldKey);
				Object newValue = (newMap != null ? newMap.get(oldKey) : null);
				// Null-safe comparison: old 5 with new 5 writes nothing, while old 5 with new
				// null, or a missing key, writes the assignment.
				if (newValue == null ? (oldValue != null) : !newValue.equals(oldValue)) {
					
					// if writing this assignment raised the encoder's stop
					// request, clear it, log it and skip this property.
					try {
						out.writeStatement(new Statement(oldInstance, "setPropertyExternal", new Object[] {oldKey, oldValue}));
					}
					catch(Exception e) {
						// Only the encoder's own stop-request exception is cleared and logged,
						// letting the remaining keys still be written; any other exception goes to
						// the outer catch.
						if (out.getStopRequested() == e) {
							out.setStopRequested(null);
							// Make sure that we make a note of bypassing this
							GvLogger.logWarning(this, "GvPropertiesTablePersistenceDelegate.initialize(): " + e.getMessage() + ", ignoring assignment of " + oldKey);
						}
						else {
							throw e;
						}
					}

				}
			}
		}
		catch (Exception e) {
			// Any other failure ends the loop over the remaining keys; it is reported and rethrown
			// only if a stop is still requested.
			out.getExceptionListener().exceptionThrown(e);
			if (out.getStopRequested() != null) {
				throw out.getStopRequested();
			}
		}
	}

}
