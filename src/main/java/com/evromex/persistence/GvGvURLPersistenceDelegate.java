/*
 * Archives a URL as a call to its own class's constructor with one string, using a file URL built
 * from the shared GvURL's relative path when that path differs from the URL's own.
 */
package com.evromex.persistence;

import com.evromex.editor.GvURL;
import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;
import com.evromex.util.logger.GvLogger;

import java.net.URL;

/**
 * Archives a URL as a file URL relative to the shared GvURL where possible.
 */
public class GvGvURLPersistenceDelegate extends DefaultPersistenceDelegate {
	
	/**
	 * @see com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate#instantiate(Object,Encoder)
	 */
    protected Expression instantiate(Object oldInstance, Encoder out) {
    	URL template = (URL)oldInstance;
    	String templatePath = template.getPath();
    	try {
    		String relativePath = GvURL.getSharedInstance().getRelativePath(template);
            // When the returned path equals the URL's own path, the original URL, with its
            // protocol and host, is kept.
            if (!templatePath.equals(relativePath) ) {
            	template = new URL("file","",relativePath);
            }
        }
        catch (Exception e) {
        	// On failure the original URL is archived unchanged.
        	GvLogger.logError(this,"Can't generate relative URL for " + templatePath);
        }
        return new Expression(oldInstance,oldInstance.getClass(),"new",new Object[] {template.toExternalForm()} );
    }
}
