/*
 * Encodes a JTree with the default property initialization followed by one expandPath statement
 * for each currently expanded path under the model root, so the copy reopens the same nodes.
 */
package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;

import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * GvJTreePersistenceDelegate overrides the standard delegate to track/restore expanded tree paths
 */
public class GvJTreePersistenceDelegate extends DefaultPersistenceDelegate {
	protected void initialize(Class clazz
			, Object oldInstance
			, Object newInstance
			, Encoder enc
			) throws Exception {
		super.initialize(
				  clazz
				, oldInstance
				, newInstance
				, enc);

		JTree tree = (JTree) oldInstance;
		synchronized (tree) {
			Object root = tree.getModel().getRoot();
			if (root != null) {
				// Returns null when the root path itself is not expanded, so a collapsed root
				// writes no expandPath statements.
				Enumeration expanded = tree.getExpandedDescendants(new TreePath(root));
				if (expanded != null) {
					while (expanded.hasMoreElements()) {
						TreePath path = (TreePath) expanded.nextElement();
						enc.writeStatement(new Statement(oldInstance, "expandPath", new Object[] {path}));
					}
				}
			}
		}
	}
}
