/*
 * Encodes a JSplitPane by writing setLeftComponent and setRightComponent statements for whichever
 * sides are non-null, then handing the rest to the default initialization.
 */
package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * writes out the left/right components explicitly before the default initialization
 */
public class GvJSplitPanePersistenceDelegate extends DefaultPersistenceDelegate {

    protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) throws Exception {

        JSplitPane template = (JSplitPane) oldInstance;

        Component leftComponent = template.getLeftComponent();
        // An empty side writes no statement.
        if (leftComponent != null) {
            out.writeStatement(new Statement(oldInstance, "setLeftComponent", new Object[] {leftComponent}));
        }

        Component rightComponent = template.getRightComponent();
        if (rightComponent != null) {
            out.writeStatement(new Statement(oldInstance, "setRightComponent", new Object[] {rightComponent}));
        }

        // Runs after the explicit setters, so the default pass sees both components already in
        // place.
        super.initialize(type, oldInstance, newInstance, out);
    }

}
