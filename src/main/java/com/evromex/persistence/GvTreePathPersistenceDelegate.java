/*
 * Rebuilds a TreePath through its public constructor, passing the full node array from getPath(),
 * root first, so the decoded path holds the same nodes in the same order.
 */
package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;

import javax.swing.tree.TreePath;

public class GvTreePathPersistenceDelegate extends DefaultPersistenceDelegate {

    protected Expression instantiate(Object oldInstance, Encoder out) {
        return new Expression(
                oldInstance
               ,oldInstance.getClass()
               ,"new"
               ,new Object[] {((TreePath) oldInstance).getPath()}
            );
    }

}
