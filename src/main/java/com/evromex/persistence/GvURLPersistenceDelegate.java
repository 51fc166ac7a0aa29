/*
 * Encodes a java.net.URL as one constructor call taking the URL's string form.
 */
package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;

import java.net.URL;

/**
 * GvURLPersistenceDelegate persists URLs through their external form
 */
public class GvURLPersistenceDelegate extends DefaultPersistenceDelegate {

    protected Expression instantiate(Object oldInstance, Encoder out) {
        // toExternalForm gives the whole URL as one string, so decoding reparses protocol, host,
        // path and the rest from that text.
        return new Expression(
                oldInstance
               ,oldInstance.getClass()
               ,"new"
               ,new Object[] {
                    ((URL) oldInstance).toExternalForm()
                }
            );
    }

}
