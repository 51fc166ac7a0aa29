/*
 * Supplies an encoder delegate that writes an InputMap as statements replaying its bindings, so
 * that the decoded copy matches the old map's own keys and values.
 */
package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;
import com.evromex.properties.GvProperties;

import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * Rebuilds an InputMap binding by binding: first clears keys the new map holds that the old map
 * does not bind, then puts each old binding whose value differs.
 */
class GvInputMapPersistenceDelegate extends DefaultPersistenceDelegate {

    protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) throws Exception {

        InputMap oldMap = (InputMap) oldInstance;
        InputMap newMap = (InputMap) newInstance;

        // Remove the previous bindings that do not exist in the old map
        if (newMap != null) {

            // keys() lists only this map's own bindings, not its parent's, and may be null for an
            // empty map, hence the length guard.
            KeyStroke[] newKeys = newMap.keys();
            int iMax = (newKeys != null ? newKeys.length : 0);
            for (int i = 0; i < iMax; i++) {
                KeyStroke newKey = newKeys[i];
                // get also searches the old map's parent, so a key bound only there is not removed
                // from the copy.
                if (oldMap.get(newKey) == null) {
                    out.writeStatement(new Statement(oldInstance, "remove", new Object[] {newKey}));    
                }
            }
        }

        // add bindings
        KeyStroke[] oldKeys = oldMap.keys();
        int iMax = (oldKeys != null ? oldKeys.length : 0);
        for (int i = 0; i < iMax; i++) {
            KeyStroke oldKey = oldKeys[i];
            Expression oldGetExp = new Expression(oldInstance, "get", new Object[] {oldKey});
            Expression newGetExp = new Expression(newInstance, "get", new Object[] {oldKey});

            try {
                Object oldValue = oldGetExp.getValue();
                Object newValue = newGetExp.getValue();
                // Writing the get expression first lets the encoder register oldValue, so
                // out.get(oldValue) below yields its counterpart in the copy.
                out.writeExpression(oldGetExp);
                // Equality comes from the GvProperties persistence service; a key already bound to
                // an equal value emits no put.
                if (!GvProperties.getPersistenceService().equals(newValue, out.get(oldValue))) {
                    out.writeStatement(new Statement(oldInstance, "put", new Object[] {oldKey, oldValue}));    
                }
            }
            catch (Exception e) {
                // The failure is reported and the loop moves on to the next key, unless the
                // encoder holds a stop request, which is rethrown.
                out.getExceptionListener().exceptionThrown(e);
                if (out.getStopRequested() != null) {
                    throw out.getStopRequested();
                }
            }
        }
    }

}
