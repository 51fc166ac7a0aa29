package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.PersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.XMLEncoder;
import com.evromex.properties.GvIPersistenceAgent;
import com.evromex.properties.GvIPersistencePolicy;
import com.evromex.properties.GvProperties;
import com.evromex.properties.datastore.GvIPropertiesOwner;
import com.evromex.properties.datastore.GvIPropertiesStore;
import com.evromex.util.GvHashtable;
import com.evromex.util.logger.GvLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GvDefaultPersistenceAgent provides persistence support for java.beans.Object instances.
 * It supports long term persistence of a java.beans.Object to an XML archive through the methods of the {@link GvIPersistenceAgent} interface.
 * It also supports custodial (scheduled, or auto-save) persistence and historical persistence through the same interface.
 * <p>
 * The default persistence delegates map is {@link GvPersistenceService}'s defaultPersitenceDelegates property entries. 
 * The default ignore property change listener type list is {@link DefaultPersistenceDelegate}'s ignorePropertyChangeListenerTypes property entries. 
 * 
 * @see #save(Object, List, Object[][], String, boolean,OutputStream,boolean)
 * @see GvIPersistenceAgent
 * 
 * @see GvIPropertiesStore#setProperty(String, Object)
 */
public class GvDefaultPersistenceAgent implements GvIPersistenceAgent {
	
	public static Custodian custodian = null;
	public static Monitor monitor = null;
	

	/* (non-Javadoc)
	 * @see com.evromex.properties.GvIPersistenceAgent#custodial(java.lang.Object, com.evromex.properties.GvIPersistencePolicy)
	 */
	@Override
	public void custodial(Object target, GvIPersistencePolicy persistencePolicy) throws Exception {
		//stub - do nothing
	}
	
	/**
	 * Returns the default archive URL corresponding to the specified (runtime) object being managed by this agent.
	 * This URL is used to identify the XML archive that is the source for the object's serialized form.
	 * @param target 
	 * <p>
	 * The URL's file system path is derived from the archive path property in the first non-null value encountered in the following list:
	 * <ol>
	 * <li>the target's GvIPropertiesStore source URL property
	 * <li>the <code> configurationDir+'/'+targetClass.getName()+'.zml' </code>
	 * <li>the <code> workingDir+'/'+targetClass.getName()+'.zml' </code> if the configuration directory does not exist
	 * </ol>
	 * </p>
	 * @return the default URL to be associated with the target
	 * 
	 * @see com.evromex.properties.datastore.GvIPropertiesStore
	 * @see com.evromex.properties.GvIPersistenceAgent#getDefaultArchiveURL(Object)
	 * @see #save(Object, List, Object[][], String, boolean,OutputStream,boolean)
	 */
	public URL getDefaultArchiveURL(Object target) {
		URL defaultArchiveURL = null;
		String sourcePathname = null;

		if ( target instanceof GvIPropertiesStore) {
			Object source = ((GvIPropertiesStore)target).getProperty(GvProperties.kPROPERTY_SOURCE);
			if ( source != null && source instanceof URL ) {
				sourcePathname = ((URL)source).getPath();
				if ( File.separatorChar != '/') {
					if ( sourcePathname.startsWith("/") ) {
						sourcePathname = sourcePathname.substring(1);
					}
					sourcePathname = sourcePathname.replace('/',File.separatorChar);
				}
			}
		}
		
		if ( sourcePathname == null ) {
			Class targetClass = (target instanceof Class) ? (Class)target : target.getClass();
			String archiveClassFilename = targetClass.getName()+".zml";
			File parentDir = new File((String)GvProperties.getProperty(GvProperties.kPROPERTY_CONFIGURATION_DIRECTORY));
			if ( !parentDir.exists() ) {
				parentDir = new File((String)GvProperties.getProperty(GvProperties.kPROPERTY_WORKING_DIRECTORY));
			}
			sourcePathname = new File(parentDir,archiveClassFilename).getAbsolutePath();
		}
		
		if(sourcePathname != null) {
			try {
				defaultArchiveURL = new File(sourcePathname).toURL();
			} catch (Exception e) {
				GvLogger.logError(GvPersistenceManager.class, e);
			}
		}
		
		return defaultArchiveURL;
	}
	
	/**
	 * @return the custodian
	 */
	public Custodian getCustodian() {
		if ( custodian == null ) {
			custodian = new Custodian();
			custodian.start();
		}
		return custodian;
	}

	/**
	 * @return the monitor
	 */
	public Monitor getMonitor() {
		if ( monitor == null ) {
			monitor = new Monitor();
			monitor.start();
		}
		return monitor;
	}
	
	/* (non-Javadoc)
	 * @see com.evromex.properties.GvIPersistenceAgent#query(com.evromex.properties.datastore.GvIPropertiesOwner, java.lang.String[], java.lang.String, boolean, int)
	 */
	@Override
	public List<GvIPropertiesStore> query(GvIPropertiesOwner target, String[] filterPropertyKeys, String orderByPropertyKey, boolean bAscending, int limit) throws Exception {
		throw new UnsupportedOperationException("Many are called but fewer are coded...");
	}
	
   /**
     * Restores an object from the specified archive URL.
     * <p>
     * If the archive starts with an XML header, the object is decoded from its XML serialized form.
     * Otherwise restoration is delegated to the persistence service.
     * </p>
     * 
     * @param restoreURL the URL of the object's archive
     * @param runtimeArguments runtime arguments passed to the archive input stream
     * @return the restored object
     * @throws Exception if the archive can not be read or the object can not be instantiated from it
     * 
     * @see com.evromex.properties.GvIPersistenceAgent
     */
	public Object restore(URL restoreURL,Map runtimeArguments) throws Exception {
		Object restoredObject = null;
		byte[] inputHeader = new byte["<?xml".length()];

		restoreURL = GvProperties.getPersistenceService().getArchiveURL(restoreURL,true);
		
		// sniff the input stream header to detect an XML archive
		GvPersistenceManager.ArchiveURLInputStream archiveInputStream = new GvPersistenceManager.ArchiveURLInputStream(restoreURL,runtimeArguments);
		archiveInputStream.read(inputHeader);
		archiveInputStream.close();
		if ( new String(inputHeader).equals("<?xml") ) {
			String restoreURLString = restoreURL.toString();
			GvLogger.logInfo(this,"GvDefaultPersistenceAgent.restore(): restoring from archive "+restoreURLString);
			GvPersistenceManager.ExtendedXMLDecoder decoder = new GvPersistenceManager.ExtendedXMLDecoder(new GvPersistenceManager.ArchiveURLInputStream(restoreURL,runtimeArguments),null,null);
			decoder.setExceptionListener(new GvPersistenceManager.ExceptionHandler(decoder,"Restoring " + restoreURLString));
			try { restoredObject = decoder.readObject(); }
			finally { decoder.close(); }
		}
		else {
			restoredObject = GvProperties.getPersistenceService().restore(restoreURL, runtimeArguments, true);
		}
			
		return restoredObject;
    }


	/* (non-Javadoc)
	 * @see com.evromex.properties.GvIPersistenceAgent#save(java.lang.Object, com.evromex.properties.GvIPersistencePolicy)
	 */
	@Override
	public Object save(Object target, GvIPersistencePolicy persistencePolicy) {
		if ( "onTimeInterval".equals(persistencePolicy.getProperty(GvIPersistencePolicy.kPROPERTY_TRIGGER_TYPE))) {
			getMonitor().addTarget(target, persistencePolicy);
			if ( "historyRolling".equals(persistencePolicy.getProperty(GvIPersistencePolicy.kPROPERTY_HISTORY_TYPE))) {
				getCustodian().addTarget(target, persistencePolicy);
			}
		}
		else {
			throw new UnsupportedOperationException("Many are called but fewer are coded...");
		}
		return null;
	}

	/**
     * Stores the target's serialized form in a specified XML archive.
     * <p>
     * Allows the caller to explicitly
     * <ol>
     * <li> specify property persistence delegates
     * <li> specify property change listener types to be ignored in the serialization
     * <li> specify the pathname of a file to receive the output serial stream (optional)
     * <li> specify whether the serial stream will be compressed
     * <li> specify an OutputStream target for the serial stream (optional)
     * </ol>
     * <p>
     * <code>customDelegatesList</code> is a List of arrays in which
     * element 0 is the Bean class (Class to which the delegate is applicable) and element 1 is the PersistenceDelegate Object.
     * The default persistence delegates, found in <code>{@link GvPersistenceService}.defaultPersitenceDelegates</code>,
     * are always registered with the encoder.
     * </p>
     * <p>
     * The serialized form will be written to the named file unless an OutputStream is specified,
     * in which case it is written to that OutputStream instead. An existing file is first renamed
     * to a '.bak' backup. A specified OutputStream is only flushed, not closed, after encoding if
     * <code>bOutputStreamLeaveOpen</code> is <code>true</code>.
     * If compression is specified (<code>bCompress</code>), the serialized form is written as a single ZIP entry.
     * </p>
     * @param target - the object to be archived
     * @param customDelegatesList - a list of property persistence delegates to be registered with the encoder, may be null;
     * array element 0 is the Class, element 1 is PersistenceDelegate
     * @param ignorePropertyChangeListeners list of property change listener types to ignore, may be null;
     * array element 0 is the key, element 1 the value entered into
     * {@link DefaultPersistenceDelegate#getIgnorePropertyChangeListenerTypes()}.
     * @param savePathname - explicit pathname of the archive file; may be null if <code>outputStream</code> is specified;
     * with neither, the target is saved to {@link #getDefaultArchiveURL(Object)}, compressed if it ends with "zml"
     * @param bCompress - whether to ZIP compress the serial content of the archive
     * @param outputStream an optional OutputStream to receive the contents of the archive
     * @param bOutputStreamLeaveOpen indicates that an incoming <code>outputStream</code> should remain open
     * 
     * @return <code>outputStream</code> if supplied.
     * 		  Otherwise a File object pointing to the saved archive if the file was opened for writing, NULL otherwise.
     */
	@Override
	public Object save(Object target, List customDelegatesList,Object[][] ignorePropertyChangeListeners, String savePathname, boolean bCompress, OutputStream outputStream,boolean bOutputStreamLeaveOpen) {
 		Map<String,Object> persistenceDelegates;
       	XMLEncoder outputEncoder = null;
		boolean bError = false;
		ZipOutputStream zipOutputStream = null;
		File targetFile = null;
		RandomAccessFile outputFile = null;
		ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
		OutputStream primaryOutputStream = (outputStream != null) ? outputStream : outputBytes;

		if ( savePathname == null && outputStream == null ) {
			savePathname = new File(getDefaultArchiveURL(target).getPath()).getAbsolutePath();
			bCompress = savePathname.toLowerCase().endsWith("zml");
		}

		try {
			
			if ( ignorePropertyChangeListeners != null ) {
				Map ignorePclHashtable = DefaultPersistenceDelegate.getIgnorePropertyChangeListenerTypes();
				for (int i=0; i < ignorePropertyChangeListeners.length; i++ ) {
					ignorePclHashtable.put(ignorePropertyChangeListeners[i][0],ignorePropertyChangeListeners[i][1]);
				}
			}
			
			if ( bCompress) {
				zipOutputStream = new ZipOutputStream(primaryOutputStream);
				primaryOutputStream = zipOutputStream;
				ZipEntry ze = new ZipEntry((outputStream != null) ? target.getClass().getName() : new File( savePathname).getName() );
				zipOutputStream.putNextEntry(ze);
			}
			outputEncoder = new GvPersistenceManager.ExtendedXMLEncoder(new BufferedOutputStream(primaryOutputStream));

			outputEncoder.setExceptionListener(new GvPersistenceManager.ExceptionHandler(outputEncoder,"Saving " + savePathname));
			
			persistenceDelegates = GvProperties.getPersistenceService().getDefaultPersistenceDelegates();
			for (String classname : GvPersistenceManager.kDEFAULT_PERSISTENCE_DELEGATES_TEMPLATES.keySet()) {
				try { GvProperties.getPersistenceService().getDefaultPersistenceDelegate(Class.forName(classname)); }
				catch (ClassNotFoundException e) { }
			}


			if ( customDelegatesList != null ) {
				for (Iterator iterator = customDelegatesList.iterator(); iterator.hasNext();) {
					Object[] delegateInfo = (Object[]) iterator.next();
					String classname = ((Class)delegateInfo[0]).getName();
					persistenceDelegates.put(classname,delegateInfo[1]);
				}
			}

			for (Iterator iterator = persistenceDelegates.keySet().iterator(); iterator.hasNext();) {
				String classname = (String) iterator.next();
				Object delegate = persistenceDelegates.get(classname);
				try {
					outputEncoder.setPersistenceDelegate(Class.forName(classname),(PersistenceDelegate) delegate);
				}
				catch(ClassCastException e) {
					GvLogger.logError(this, "GvDefaultPersistenceAgent.save(): "+e+": "+delegate.getClass().getName()+" which is registered delegate for "+classname);
					throw e;
				}
			}
			
			if(savePathname != null) {
				GvLogger.logInfo(this, "GvDefaultPersistenceAgent.save(): building archive " + savePathname);
			}
			
			outputEncoder.writeObject(target);

		}
		catch (Throwable t) {
			bError = true;
			GvLogger.logError(this,"GvDefaultPersistenceAgent.save(): error encountered " + savePathname,t,true);
		}
		finally {
			if ( outputEncoder != null ) {
				if ( outputStream != null && bOutputStreamLeaveOpen ) {
					try { outputEncoder.flush(); }
					catch (Exception e) { GvLogger.logError(this,"GvDefaultPersistenceAgent.save(): can't flush encoder",e,true); }
				}
				else {
					try { outputEncoder.close(); }
					catch (Exception e) { GvLogger.logError(this,"GvDefaultPersistenceAgent.save(): can't close encoder",e,true); }
				}
			}
			if ( bError == false ) {
				if ( outputStream == null ) {
					targetFile = new File(savePathname);
					if ( targetFile.exists() ) {
						File backupFile = new File(savePathname+".bak");
						if (backupFile.exists()) {
							backupFile.delete();
						}
						if ( targetFile.renameTo(backupFile) == false ) { targetFile.delete(); }
					}
					else {
						File containingDir = targetFile.getAbsoluteFile().getParentFile();
						containingDir.mkdirs();
					}
					try {
						outputFile = new RandomAccessFile(targetFile,"rw");
						outputFile.write(outputBytes.toByteArray());
					}
					catch (Exception e) {
						GvLogger.logError(this,"GvDefaultPersistenceAgent.save(): can't write " + savePathname,e,true);
					}
					finally {
						try { if ( outputFile != null ) outputFile.close(); }
						catch (Exception e) { GvLogger.logError(this,"GvDefaultPersistenceAgent.save(): can't close " + savePathname,e,true); }
					}
				}
				try { if ( zipOutputStream != null) { if ( outputStream != null && bOutputStreamLeaveOpen ) zipOutputStream.finish(); else zipOutputStream.close(); } }
				catch (Exception e) { GvLogger.logError(this,"GvDefaultPersistenceAgent.save(): can't close " + savePathname,e,true); }
			}
		}
		
		return (outputStream != null) ? outputStream :
					(outputFile != null) ? targetFile : null;
	}

    /**
     * Not supported by this agent; does nothing.
     * 
     * @param addPropertyList - list of available PropertyDescriptor names
     */
    public void setIgnoreProperties(String[] addPropertyList) {
       return;
    }

    public static class Monitor extends Thread {
    	
		protected GvHashtable<Integer, GvIPersistencePolicy> policyByTargetId;
		protected GvHashtable<Integer,Long> triggerTimeByTargetId;
		protected GvHashtable<Integer, Object> targetByTargetId;
	    
	    public Monitor() {
	    	super("PersistenceAgentMonitor");
	    }
	    
	    public void addTarget(Object target, GvIPersistencePolicy policy) {
	    	GvHashtable<Integer, Long> targetsHashtable = getTriggerTimeByTargetId();
	    	String targetName = null;
	    	int targetId = target instanceof GvIPropertiesStore ? ((GvIPropertiesStore)target).getInstanceId() : target.hashCode();
	    	getPolicyByTargetId().put(targetId,policy);
	    	getTargetByTargetId().put(targetId, target);
        	targetsHashtable.put(targetId, Long.valueOf(0));
        	if ( target instanceof GvIPropertiesOwner ) {
        		targetName = (String) ((GvIPropertiesOwner)target).getProperty(GvProperties.kPROPERTY_NAME);
        		if ( targetName != null) {
					GvLogger.logInfo(this, "GvDefaultPersistenceAgent.Montor.addTarget(): " + targetName );
        		}
        	}
        	synchronized (targetsHashtable) { targetsHashtable.notifyAll(); }
	    }
	    
		protected synchronized GvHashtable<Integer, GvIPersistencePolicy> getPolicyByTargetId() {
			if ( policyByTargetId == null ) {
				policyByTargetId = new GvHashtable<Integer,GvIPersistencePolicy>();
			}
			return policyByTargetId;
		}
		
		protected synchronized GvHashtable<Integer, Object> getTargetByTargetId() {
			if ( targetByTargetId == null ) {
				targetByTargetId = new GvHashtable<Integer,Object>();
			}
			return targetByTargetId;
		}

		protected synchronized GvHashtable<Integer,Long> getTriggerTimeByTargetId() {
			if ( triggerTimeByTargetId == null ) {
				triggerTimeByTargetId = new GvHashtable<Integer,Long>();
			}
			return triggerTimeByTargetId;
		}

		
	    public void run() {
        	GvHashtable<Integer, GvIPersistencePolicy> policyByTargetId = getPolicyByTargetId();
        	GvHashtable<Integer,Long>  triggerTimeByTargetId = getTriggerTimeByTargetId();
	    	GvHashtable<Integer, Object> targetByTargetId = getTargetByTargetId();
	        try {
	        	while (true) {
	            	synchronized (triggerTimeByTargetId) {
	            		if ( triggerTimeByTargetId.size() == 0 ) {
	            			GvLogger.logInfo(this, "GvDefaultPersistenceAgent.Monitor.run(): waiting on empty queue." );
	            			triggerTimeByTargetId.wait();
	            		}
	            	}
		        	long currentTime = System.currentTimeMillis();
		        	long nextCheckTime = Long.MAX_VALUE;
		        	
		        	for (Iterator iterator = triggerTimeByTargetId.keySetCopy().iterator(); iterator.hasNext();) {
						Integer targetId = (Integer) iterator.next();
						long triggerTime = triggerTimeByTargetId.get(targetId);
				    	if ( triggerTime <= currentTime ) {
				        	GvIPersistencePolicy policy = policyByTargetId.get(targetId);
				        	Object target = targetByTargetId.get(targetId);
				        	String targetName = null;
							if ( target instanceof GvIPropertiesOwner ) {
				        		targetName = (String) ((GvIPropertiesOwner)target).getProperty(GvProperties.kPROPERTY_NAME);
				        		if ( targetName != null) {
									GvLogger.logDebug(this, "GvDefaultPersistenceAgent.Monitor.run(): taking sample of " + targetName );
				        		}
							}
				        	policy.getPersistenceAgent().save(target,null,null,null,false,null,false);
				        	triggerTime = (triggerTime <= 0) ? currentTime : triggerTime;
				        	triggerTime += policy.getTimeValue();
				        	triggerTimeByTargetId.put(targetId, triggerTime);
				    	}
				    	nextCheckTime = Math.min(nextCheckTime,triggerTime);
		        	}
		        	long sleepTime = Math.max(nextCheckTime - System.currentTimeMillis(),0);
					GvLogger.logDebug(this, "GvDefaultPersistenceAgent.Monitor.run(): sleeping " + sleepTime + " msecs");
		        	sleep(sleepTime);
	        	}
	        }
	        catch (InterruptedException ie) {
	        	GvLogger.logWarning(this, "GvDefaultPersistenceAgent.Monitor.run(): interrupted." );
	        }
			GvLogger.logWarning(this, "GvDefaultPersistenceAgent.Monitor.run(): exiting." );
	    }
    }

    public static class Custodian extends Thread {
    	
    	protected static final long kWORK_INTERVAL_MSEC = 1000*60*10; // 10 minutes 
    	
		protected GvHashtable<Integer, GvIPersistencePolicy> policyByTargetId;
		protected GvHashtable<Integer, Object> targetByTargetId;
	    
	    public Custodian() {
	    	super("PersistenceAgentCustodian");
	    }
	    
	    public void addTarget(Object target, GvIPersistencePolicy policy) {
		    GvHashtable<Integer, GvIPersistencePolicy> targetsHashtable = getPolicyByTargetId();
	    	int targetId = target instanceof GvIPropertiesStore ? ((GvIPropertiesStore)target).getInstanceId() : target.hashCode();
	    	getTargetByTargetId().put(targetId, target);
        	targetsHashtable.put(targetId, policy);
        	synchronized (targetsHashtable) { targetsHashtable.notifyAll(); }
	    }
	    
		protected GvHashtable<Integer, GvIPersistencePolicy> getPolicyByTargetId() {
			if ( policyByTargetId == null ) {
				policyByTargetId = new GvHashtable<Integer,GvIPersistencePolicy>();
			}
			return policyByTargetId;
		}
		
		protected GvHashtable<Integer, Object> getTargetByTargetId() {
			if ( targetByTargetId == null ) {
				targetByTargetId = new GvHashtable<Integer,Object>();
			}
			return targetByTargetId;
		}
		
		
	    public void run() {
        	GvHashtable<Integer, GvIPersistencePolicy> policyByTargetId = getPolicyByTargetId();
	    	GvHashtable<Integer, Object> targetByTargetId = getTargetByTargetId();
	        try {
	        	while (true) {
	            	synchronized (policyByTargetId) {
	            		if ( policyByTargetId.size() == 0 ) {
	            			policyByTargetId.wait();
	            		}
	            	}
		        	long workTime = System.currentTimeMillis();
		        	long nextWorkTime = workTime + kWORK_INTERVAL_MSEC;
		            sleep(Math.max(nextWorkTime - System.currentTimeMillis(),0));
		    		for ( Integer targetId : policyByTargetId.keySetCopy()) {
		    			GvIPersistencePolicy policy = policyByTargetId.get(targetId);
		        		try {
		    				policy.getPersistenceAgent().custodial(targetByTargetId.get(targetId), policy);
		    			}
		    			catch (Exception e) {
		    				GvLogger.logError(this, e);
		    			}
		        	}
	        	}
	        }
	        catch (InterruptedException ie) {
	        	GvLogger.logWarning(this, "GvDefaultPersistenceAgent.Monitor.run(): interrupted." );
	        }
			GvLogger.logWarning(this, "GvDefaultPersistenceAgent.Monitor.run(): exiting." );
	    }

    }

}
