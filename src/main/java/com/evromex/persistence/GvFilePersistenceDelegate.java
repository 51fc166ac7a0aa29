package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;

import java.io.File;

/**
 * GvFilePersistenceDelegate persists Files through their path
 */
public class GvFilePersistenceDelegate extends DefaultPersistenceDelegate {

    /**
     * File has no no-arg constructor, so the copy is rebuilt with the File(String) constructor
     * from the path.
     */
    protected Expression instantiate(Object oldInstance, Encoder out) {
        return new Expression(
                oldInstance
               ,oldInstance.getClass()
               ,"new"
               ,new Object[] {
                    ((File) oldInstance).getPath()
                }
            );
    }

}
