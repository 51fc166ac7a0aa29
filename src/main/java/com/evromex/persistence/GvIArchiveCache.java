package com.evromex.persistence;

/**
 * Provides access to the cached archive of its owner.
 */

public interface GvIArchiveCache {

	  /**
	  * Returns the archiveCache.
	  * @return byte[]
	  */
	 public byte[] getArchiveCacheBytes();
	
	  /**
	  * Returns the archiveCRC.
	  * @return long
	  */
	 public long getArchiveCRC();

	  /**
	  * @param archiveCache The archiveCache to set.
	  */
	 public void setArchiveCache(byte[] archiveCache);


}
