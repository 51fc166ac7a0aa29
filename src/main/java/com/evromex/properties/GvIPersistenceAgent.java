/*
 * Declares the agent's operations: custodial handling of a target under a policy, default archive
 * URLs, queries of property stores, restore from a URL with runtime arguments, and save either by
 * policy or with the full argument list of GvIPersistence's longest save.
 */
package com.evromex.properties;

import com.evromex.properties.datastore.GvIPropertiesOwner;
import com.evromex.properties.datastore.GvIPropertiesStore;

import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Агент, выполняющий реальные save, restore и query операции.
 */
public interface GvIPersistenceAgent {

	public void custodial(Object target, GvIPersistencePolicy persistencePolicy) throws Exception;

	public URL getDefaultArchiveURL(Object target);

	public List<GvIPropertiesStore> query(GvIPropertiesOwner target, String[] filterPropertyKeys, String orderByPropertyKey, boolean bAscending, int limit) throws Exception;

	/**
	 * Unlike the service's restore overloads, this restore declares Exception, so callers must
	 * handle it.
	 */
	public Object restore(URL restoreURL, Map runtimeArguments) throws Exception;

	public Object save(Object target, GvIPersistencePolicy persistencePolicy);

	public Object save(Object target, List customDelegatesList, Object[][] ignorePropertyChangeListeners, String savePathname, boolean bCompress, OutputStream outputStream, boolean bOutputStreamLeaveOpen);
}
