package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Statement;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A <code>GvDefaultTableModelPersistenceDelegate</code> instance defines the 
 * serialization lifecycle of a {@link javax.swing.table.DefaultTableModel}.
 * It provides special handling to ensure robust serialization/deserilization
 * of <code>DefaultTableModel</code> objects.
 * <p>
 * During serialization of a <code>DefaultTableModel</code> instance
 * the PersistenceDelegate records state using <code>setColumnIdentifiers()</code> and
 * <code>addRow()</code> statements instead of the setter methods of the super class,
 * since the row data cannot be recorded by invoking setter methods.
 * </p>
 * 
 * @see com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate
 * 
 * @see com.evromex.javabugfixes.onefourtwo.beans.Encoder#writeStatement(Statement) 
 */
public class GvDefaultTableModelPersistenceDelegate extends DefaultPersistenceDelegate {
    
    protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) throws Exception {
        DefaultTableModel oldModel = (DefaultTableModel)oldInstance;
        int columnCount = oldModel.getColumnCount();
        Vector columnId = new Vector();
        Vector[] rowData = oldModel.getDataVector().toArray(new Vector[0]);
        for (int iColumn = 0; iColumn < columnCount; iColumn++) {
            columnId.add(oldModel.getColumnName(iColumn));
        }
        out.writeStatement(new Statement(oldInstance,"setColumnIdentifiers",new Object[] {columnId}));
        for (int iRow = 0; iRow < rowData.length; iRow++) {
            out.writeStatement(new Statement(oldInstance,"addRow",new Object[] {rowData[iRow]}));
        }
    }

}
