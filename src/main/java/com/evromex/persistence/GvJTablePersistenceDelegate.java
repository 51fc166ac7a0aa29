package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;

import javax.swing.JTable;

/*
 * Persists a JTable through its table, column and selection models
 * instead of letting it regenerate columns from the table model.
 */
public class GvJTablePersistenceDelegate extends DefaultPersistenceDelegate {

    /*
     * turns off automatic column creation on both tables, then
     * runs the default initialization.
     */
    protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) throws Exception {
        // set autoCreateColumnsFromModel false on the target 
        ((JTable)newInstance).setAutoCreateColumnsFromModel(false);
        ((JTable)oldInstance).setAutoCreateColumnsFromModel(false);
        // Both tables need auto-creation off before default initialization so replaying the model
        // does not rebuild columns; the original table is changed too and stays that way.
        super.initialize(type, oldInstance, newInstance, out);
    }

    /**
     * Builds the copy from the same table, column and selection models, so columns come from the
     * column model instead of being regenerated.
     */
    protected Expression instantiate(Object oldInstance, Encoder out) {
        JTable template = (JTable) oldInstance;
        return new Expression(
                  oldInstance
                , oldInstance.getClass()
                , "new"
                , new Object[] {
                      template.getModel()
                    , template.getColumnModel()
                    , template.getSelectionModel()
                }
        );
	}

}
