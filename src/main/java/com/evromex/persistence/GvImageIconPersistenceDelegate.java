/*
 * Encodes an ImageIcon with the default instantiation, first checking whether its description
 * names a local image file whose path GvURL could give relative to its base, and logging a warning
 * suggesting GvImageIcon if so. The path work only feeds that warning and never changes the
 * expression returned.
 */
package com.evromex.persistence;

import com.evromex.editor.GvURL;
import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;
import com.evromex.util.logger.GvLogger;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

public class GvImageIconPersistenceDelegate  extends DefaultPersistenceDelegate {

    protected Expression instantiate(Object oldInstance, Encoder out) throws Exception {

        ImageIcon oldImageIcon = (ImageIcon) oldInstance;
        String oldDescription = oldImageIcon.getDescription();
        String srcImagePath = null;
        URL srcImageURL = null;

        // if the description can be made into a File, then let's use that as the image path
        try {
            // A null description makes this constructor throw, and the empty catch absorbs it,
            // leaving both path and URL null so nothing is logged.
            File descriptionImageFile = new File(oldDescription);
            if (descriptionImageFile.exists()) {
                srcImagePath = GvURL.getSharedInstance().getRelativePath(descriptionImageFile.toURL());
            }
            // otherwise, maybe it's a URL
            else {
                // A description that is neither an existing file nor a parsable URL throws here,
                // and the exception is ignored.
                srcImageURL = new URL(oldDescription);
            }
        }
        catch(Exception e) {}

        // if we had a file or located a file URL, let's double-check that we can deal with it
        if (srcImagePath == null && srcImageURL != null && "file".equals(srcImageURL.getProtocol())) {
            // Only file URLs are reduced to their path; other schemes leave srcImagePath null and
            // skip the check.
            srcImagePath = srcImageURL.getPath();
        }
        if (srcImagePath != null) {
            try {
                srcImageURL = new URL("file", "", srcImagePath);
                String absolutePath = GvURL.getSharedInstance().getAbsolutePath(srcImageURL);
                String relativePath = GvURL.getSharedInstance().getRelativePath(srcImageURL);
                // When GvURL's absolute and relative forms differ, the image could have been
                // stored relative to the base.
                if (!absolutePath.equals(relativePath)) {
                    GvLogger.logWarning(this, "GvImageIconPersistenceDelegate.instantiate(): ImageIcon being persisted with target image path that can be made a relative path, suggest using GvImageIcon as an alternative: " + absolutePath);
                }
            }
            catch(Exception e) {}
        }

        // Whatever was found above, the default instantiation is returned unchanged.
        return super.instantiate(oldInstance, out);
    }

}
