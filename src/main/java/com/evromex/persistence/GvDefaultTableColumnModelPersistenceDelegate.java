package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;

import javax.swing.table.DefaultTableColumnModel;

/**
 * A <code>GvDefaultTableColumnModelPersistenceDelegate</code> instance defines the 
 * serialization lifecycle of a {@link javax.swing.table.DefaultTableColumnModel}.
 * It provides special handling to ensure robust serialization/deserilization
 * of <code>javax.swing.table.DefaultTableColumnModel</code> objects.
 * <p>
 * During serialization of a <code>DefaultTableColumnModel</code> instance
 * the PersistenceDelegate records state using <code>addColumn()</code> statements
 * instead of the setter methods of the super class, since the columns
 * cannot be recorded by invoking setter methods.
 * </p>
 * <p>
 * Special handling is required to mutate the <code>DefaultTableColumnModel</code>
 * state to fullly reflect the old instances state.
 * The  <code>mutatesTo()</code> method is overriden so that the <code>initialize(...)</code> method
 * - where transcription of state differences is invoked - may be called.
 * </p>
 * 
 * @see com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate
 * 
 * @see com.evromex.javabugfixes.onefourtwo.beans.Encoder#writeStatement(Statement) 
 */
public class GvDefaultTableColumnModelPersistenceDelegate extends
        DefaultPersistenceDelegate {

    protected void initialize(Class type,Object oldInstance, Object newInstance, Encoder out) throws Exception {
        super.initialize(type, oldInstance, newInstance, out);
        DefaultTableColumnModel oldModel = (DefaultTableColumnModel)oldInstance;
        int columnCount = oldModel.getColumnCount();
        for(int i = 0;i < columnCount;i++)
            out.writeStatement(new Statement(oldInstance,"addColumn",new Object[] {oldModel.getColumn(i) }));
    }
  
    protected boolean mutatesTo(Object oldInstance, Object newInstance) {
        return newInstance != null && ((DefaultTableColumnModel)newInstance).getColumnCount() == 0;
    }
    
}
