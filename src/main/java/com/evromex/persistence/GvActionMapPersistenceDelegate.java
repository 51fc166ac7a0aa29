package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;

import javax.swing.ActionMap;

/**
 * Rebuilds an ActionMap entry by entry: puts each key of the old map with its Action.
 */
public class GvActionMapPersistenceDelegate extends DefaultPersistenceDelegate {

    protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) throws Exception {

        ActionMap oldMap = (ActionMap) oldInstance;

        // keys() returns null for a map with no entries.
        Object[] oldKeys = oldMap.keys();
        for (int i = 0; oldKeys != null && i < oldKeys.length; i++) {
            out.writeStatement(new Statement(oldInstance, "put", new Object[] {oldKeys[i], oldMap.get(oldKeys[i])}));
        }
    }

}
