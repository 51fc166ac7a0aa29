package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;

import java.awt.Component;

import javax.swing.JLayeredPane;

/**
 * The only thing this delegate adds is to set an explicit layer
 * and position for each component the JLayeredPane actually has.
 */
public class GvJLayeredPanePersistenceDelegate extends DefaultPersistenceDelegate {

    protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) throws Exception {
        // I have to take a note of all of the layer/component settings up front. Otherwise, the order
        // of adds and removals can erroneously change my view.
        JLayeredPane template = (JLayeredPane) oldInstance;
        Component[] children = template.getComponents();
        // Both arrays share the children's indexes, so layers[i] and positions[i] always belong to
        // children[i].
        Integer[] layers = new Integer[children.length];
        Integer[] positions = new Integer[children.length];
        for (int i = 0 ; i < children.length ; i++) {
            Component child = children[i];
            layers[i] = new Integer(template.getLayer(child));
            positions[i] = new Integer(template.getPosition(child));
        }

        // removeAll. 
        // Do this first so copying the template to a new one doesn't yield an extra set of components.
        out.writeStatement(new Statement(oldInstance, "removeAll", null));

        // Then add the components (and set their layers)
        for (int i = 0 ; i < children.length ; i++) {
            Component child = children[i];
            // add puts the child on the default layer, and setLayer then moves it to its recorded
            // layer and position, so the two statements must stay paired and in this order.
            out.writeStatement(new Statement(oldInstance, "add", new Object[] {child}));
            out.writeStatement(new Statement(oldInstance, "setLayer", new Object[] {child, layers[i], positions[i]}));
        }
    }

}
