/*
 * Declares the persistence service. It saves objects to archive files or streams and restores them
 * from streams, URLs or a class. It also creates instances, queries property stores and builds
 * persistence policies. Configuration covers default delegates, archive file types, log levels and
 * the agent. The save and restore overloads range from a target alone to full argument lists with
 * custom delegates, ignored listener rows, a pathname, a compression flag and an output stream.
 */
package com.evromex.properties;

import com.evromex.properties.datastore.GvIPropertiesOwner;
import com.evromex.properties.datastore.GvIPropertiesStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Persistence service: сохранение объектов в архивах и их восстановление.
 * Разделяемая реализация - {@link GvProperties#getPersistenceService()}.
 * 
 * @see com.evromex.persistence.GvPersistenceManager
 */
public interface GvIPersistence {

	public void addIgnorePropertyChangeListener(Class targetClass);

	public boolean equals(Object o1, Object o2);

	public byte[] getArchiveInputBytes(InputStream archiveInputStream);

	/**
	 * This is the only declared method that throws FileNotFoundException and
	 * MalformedURLException.
	 */
	public URL getArchiveURL(URL archiveURL, boolean bTryStdConfigDirectory)
			throws FileNotFoundException, MalformedURLException;

	public String[] getDefaultArchiveFileTypes();

	public URL getDefaultArchiveURL(Object target);

	/**
	 * The delegate comes back as Object, so callers cast it to the delegate type they expect.
	 */
	public Object getDefaultPersistenceDelegate(Class targetClass);

	public Map<String, Object> getDefaultPersistenceDelegates();

	public GvIPersistenceAgent getPersistenceAgent();

	public Integer getPersistenceInvokeReportLogLevel();

	public Integer getPersistenceReportLogLevel();

	/**
	 * getSharedInstance is an instance method, so a service object is needed to reach the shared
	 * one.
	 */
	public GvIPersistence getSharedInstance();

	public Object newInstance(URL persistenceStoreURL);

	public Object newInstance(InputStream inStream);

	public Object newInstance(URL persistenceStoreURL, Map runtimeArguments);

	/**
	 * A policy can be built three ways: from a Standard constant, from configuration rows or from
	 * string varargs.
	 */
	public GvIPersistencePolicy newPersistencePolicy(GvIPersistencePolicy.Standard standardPolicy);

	public GvIPersistencePolicy newPersistencePolicy(Object[][] configuration);

	public GvIPersistencePolicy newPersistencePolicy(String... propertyKeyAndValues);

	/**
	 * query declares Exception, while no restore or save overload declares a checked exception.
	 */
	public List<GvIPropertiesStore> query(GvIPropertiesOwner target, String[] filterPropertyKeys,
			String orderByPropertyKey, boolean bAscending, int limit) throws Exception;

	public Object restore(InputStream inStream);

	public Object restore(InputStream inStream, boolean bCompress);

	public Object restore(Class targetClass);

	public Object restore(URL restoreURL);

	public Object restore(URL restoreURL, Map runtimeArguments);

	public Object restore(URL restoreURL, boolean bCompress);

	public Object restore(URL restoreURL, Map runtimeArguments, boolean bCompress);

	/**
	 * The overloads that take a pathname or no destination return File; the policy and stream
	 * overloads return Object.
	 */
	public File save(Object target);

	public Object save(Object target, GvIPersistencePolicy.Standard standardPolicy);

	public Object save(Object target, GvIPersistencePolicy agentPolicy);

	public File save(Object target, String savePathname);

	public File save(Object target, List customDelegatesList, Object[][] ignorePropertyChangeListeners,
			String savePathname, boolean bCompress);

	public Object save(Object target, List customDelegatesList, Object[][] ignorePropertyChangeListeners,
			String savePathname, boolean bCompress, OutputStream outputStream);

	/**
	 * This overload has the same parameter list as the agent's full save.
	 */
	public Object save(Object target, List customDelegatesList, Object[][] ignorePropertyChangeListeners,
			String savePathname, boolean bCompress, OutputStream outputStream, boolean bOutputStreamLeaveOpen);

	public void setDefaultArchiveFileTypes(String[] defaultFileTypes);

	public void setDefaultPersistenceDelegate(Class targetClass, Object defaultDelegate);

	public void setDefaultPersistenceDelegates(Map<String, Object> defaultDelegates);

	public GvIPersistenceAgent setPersistenceAgent(GvIPersistenceAgent newAgent);

	public void setPersistenceInvokeReportLogLevel(Integer reportLogLevel);

	public void setPersistenceReportLogLevel(Integer reportLogLevel);
}
