package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.XMLDecoder;
import com.evromex.javabugfixes.onefourtwo.beans.XMLEncoder;
import com.evromex.properties.GvIPersistence;
import com.evromex.properties.GvIPersistenceAgent;
import com.evromex.properties.GvIPersistencePolicy;
import com.evromex.properties.GvProperties;
import com.evromex.properties.datastore.GvIPropertiesOwner;
import com.evromex.properties.datastore.GvIPropertiesStore;
import com.evromex.util.InitializableHashtable;
import com.evromex.util.logger.GvLogger;

import java.beans.ExceptionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Обеспечивает сохранение объекта в потоке, а также его считывание из потока.
 * 
 * Многие методы данного обработчика (manager) имеют дело с файлами архивов в
 * XML формате JavaBeans, в том числе ZIP-сжатыми.
 * 
 * @see GvIPropertiesOwner
 * @see GvIPersistence
 * @see GvProperties
 */
public class GvPersistenceManager implements GvIPersistence {
	/**
	 * Регистрирует класс, property change listener'ы которого игнорируются
	 * при сохранении.
	 * 
	 * @param targetClass
	 *            the Class of object whose changes should be ignored
	 */
	public void addIgnorePropertyChangeListener(Class targetClass) {
		DefaultPersistenceDelegate.getIgnorePropertyChangeListenerTypes().put(
				targetClass, targetClass);
	}

	/**
	 * Назначает 'source' источником восстановленного объекта 'restored',
	 * если тот является владельцем свойств.
	 * 
	 * @param restored
	 *            восстановленный объект
	 * @param source
	 *            источник, из которого объект был восстановлен
	 */
	protected static void assignSource(Object restored, Object source) {
		if (restored instanceof GvIPropertiesOwner) {
			GvIPropertiesStore objProperties = ((GvIPropertiesOwner) restored)
					.getProperties();
			if (objProperties != null) {
				objProperties.setProperty(GvProperties.kPROPERTY_SOURCE,
						source);
			}
		}
	}

	/**
	 * Определяет XML префикс и суффикс корневого тэга java, кодируя пустой
	 * Vector.
	 */
	protected static void assignXMLObjPrefixAndSuffix() {
		String xml = xmlObjEncode(new Vector());
		int iPrefixEnd = xml.indexOf(kPROPERTIES_XML_JAVA_PREFIX);
		iPrefixEnd = xml.indexOf('>', iPrefixEnd) + 1;
		xmlObjPrefix = xml.substring(0, iPrefixEnd);
		xmlObjSuffix = xml.substring(xml.indexOf(kPROPERTIES_XML_JAVA_SUFFIX));
	}

	/**
	 * Реализация GvIPersistence.equals.
	 * 
	 * @param o1
	 *            одна сторона сравниваемых Object'ов
	 * @param o2
	 *            другая сторона сравниваемых Object'ов
	 * @return <code>true</code> если 'o1' и 'o2' равны.
	 */
	public boolean equals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * Получает массив байтов из потока архивного ввода.
	 * 
	 * @param archiveInputStream
	 *            архивный InputStream для чтения
	 * @return contents of archiveInputStream, либо
	 *         <code>null</code> в случае ошибки
	 */
	public byte[] getArchiveInputBytes(InputStream archiveInputStream) {
		byte[] bytes = null;
		ByteArrayOutputStream localOut = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		BufferedInputStream in = new BufferedInputStream(archiveInputStream);
		try {
			int iRead = in.read(buffer);
			while (iRead >= 0) {
				localOut.write(buffer, 0, iRead);
				iRead = in.read(buffer);
			}
			bytes = localOut.toByteArray();
		} catch (IOException ioex) {
			GvLogger.logError(GvPersistenceManager.class, ioex);
		} finally {
			try {
				archiveInputStream.close();
			} catch (IOException ioex) {
				GvLogger.logError(GvPersistenceManager.class, ioex);
			}
		}
		return bytes;
	}

	/**
	 * Получает URL существующего архива для 'archiveURL'.
	 * 
	 * @param archiveURL
	 *            URL of the serialized form of the object (a File by default)
	 * @param bTryStdConfigDirectory
	 *            try obtaining the archive file from an implicit
	 *            "standard configuration" directory, if it can not be obtained
	 *            in the conventional way denoted by 'archiveURL'
	 * @return the URL that was provided, with a file suffix according to the
	 *         default persistence file types, or from the implict standard
	 *         configuration directory, if not located in the default manner
	 */
	public URL getArchiveURL(URL archiveURL, boolean bTryStdConfigDirectory)
			throws FileNotFoundException, MalformedURLException {
		InputStream in;
		URL urlToTry = null;
		URL archiveURLFound = null;

		String archiveURLPath = archiveURL.getPath();
		String name = archiveURLPath.substring(archiveURLPath
				.lastIndexOf('/') + 1);

		// сперва сам 'archiveURL', затем имя с каждым из дефолтных суффиксов
		for (int i = -1; i < defaultArchiveFileTypes.length; i++) {
			boolean bSuccess = false;

			try {
				urlToTry = (i < 0) ? archiveURL : new URL(archiveURL, name
						+ defaultArchiveFileTypes[i]);

				in = urlToTry.openStream();
				in.close();
				bSuccess = true;
			} catch (IOException ioex) {
			}

			if (bSuccess) {
				archiveURLFound = urlToTry;
				break;
			}
		}

		if (archiveURLFound == null) {
			String standardConfigDirectory = (String) GvProperties
					.getProperty(GvProperties.kPROPERTY_CONFIGURATION_DIRECTORY);

			if (bTryStdConfigDirectory) {
				try {
					archiveURLFound = getArchiveURL(
							new File(standardConfigDirectory, name).toURL(),
							false);
				} catch (Exception exp) {
				}
			}
		}

		if (archiveURLFound == null) {
			throw new FileNotFoundException(archiveURL.toString());
		}

		return archiveURLFound;
	}

	/**
	 * Получает дефолтные суффиксы имен файлов архивов.
	 * 
	 * @return массив String'ов-суффиксов для ссылок на архивы
	 */
	public String[] getDefaultArchiveFileTypes() {
		return defaultArchiveFileTypes;
	}

	/**
	 * Возвращает URL, используемый по-умолчанию, для сериализованной формы
	 * 'target'
	 * 
	 * @param target
	 *            object, для которого нужен URL архива
	 * @return URL архива (возможно не существующего)
	 */
	public URL getDefaultArchiveURL(Object target) {
		return getPersistenceAgent().getDefaultArchiveURL(target);
	}

	/**
	 * Получает PersistenceDelegate, используемый по умолчанию для 'targetClass'
	 * 
	 * @param targetClass
	 *            Class для которого необходимо получить persistence delegate
	 * @return delegate, используемый по-умолчанию для 'targetClass'
	 */
	public Object getDefaultPersistenceDelegate(Class targetClass) {
		Object defaultPersistenceDelegate = getDefaultPersistenceDelegates()
				.get(targetClass.getName());

		if (defaultPersistenceDelegate == null) {
			String delegateClassName = (String) kDEFAULT_PERSISTENCE_DELEGATES_TEMPLATES
					.get(targetClass.getName());
			if (delegateClassName != null) {
				try {
					defaultPersistenceDelegate = Class.forName(delegateClassName)
							.newInstance();
					getDefaultPersistenceDelegates().put(targetClass.getName(),
							defaultPersistenceDelegate);
				} catch (Exception exp) {
				}
			}
		}

		return defaultPersistenceDelegate;
	}

	/**
	 * Получает default persistence delegates
	 * 
	 * @return Map, где keys - имена классов, а values - instance'ы
	 *         delegate'ов
	 */
	public Map<String, Object> getDefaultPersistenceDelegates() {
		if (defaultPersistenceDelegates == null) {
			defaultPersistenceDelegates = new Hashtable<>();
		}
		return defaultPersistenceDelegates;
	}

	/**
	 * Получает persistence agent, который делает реальные save, restore
	 * и query операции с сохраняемыми данными. Многие из методов обработчика
	 * передаются для обработки persistence agent'у
	 * 
	 * @see GvIPersistenceAgent
	 * @return GvIPersistenceAgent object
	 */
	public GvIPersistenceAgent getPersistenceAgent() {
		if (persistenceAgent == null) {
			persistenceAgent = new GvDefaultPersistenceAgent();
		}
		return persistenceAgent;
	}

	/**
	 * Получает log level используемый для рапортов о вызовах persistence
	 * операций
	 * 
	 * @return persistence invoke report log level
	 * @see #setPersistenceInvokeReportLogLevel
	 */
	public Integer getPersistenceInvokeReportLogLevel() {
		return persistenceInvokeReportLogLevel;
	}

	/**
	 * Получает log level используемый для рапортов о статусе persistence
	 * 
	 * @return persistence report log level
	 * @see #setPersistenceReportLogLevel
	 */
	public Integer getPersistenceReportLogLevel() {
		return persistenceReportLogLevel;
	}

	/**
	 * Получает разделяемый GvIPersistence instance. Если не
	 * определен, то создается новый instance
	 * 
	 * @return shared GvIPersistence object
	 */
	public GvIPersistence getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new GvPersistenceManager();
		}
		return sharedInstance;
	}

	protected static String getXMLObjPrefix() {
		return xmlObjPrefix;
	}

	protected static String getXMLObjSuffix() {
		return xmlObjSuffix;
	}

	/**
	 * Создание нового instance'а объекта, восстановленного из архива по
	 * предоставленному URL'у.
	 * 
	 * @param persistenceStoreURL
	 *            URL persistent store'а откуда необходимо восстановить
	 * @return восстановленный object, или <code>null</code>
	 */
	public Object newInstance(URL persistenceStoreURL) {
		return restore(persistenceStoreURL, null);
	}

	/**
	 * Creates a new instance of the object restored from the
	 * archive at the <code>java.io.InputStream</code>.
	 * 
	 * @param inStream
	 *            the input stream containing the persistent state. If it does
	 *            not support <code>mark(int)</code>, it will be wrapped by a
	 *            <code>java.io.BufferedInputStream</code>
	 * @return the restored object, or <code>null</code>
	 */
	public Object newInstance(InputStream inStream) {
		return restore(inStream);
	}

	/**
	 * Создаст новый instance объекта, восстановленного из архива,
	 * найденного по заданному URL'у.
	 * 
	 * @param persistenceStoreURL
	 *            URL persistent store'а откуда необходимо восстановить
	 * @param runtimeArguments
	 *            map of key-value pairs to specify runtime arguments (attribute
	 *            values) for arguments (attributes) in the archive
	 * @return the restored object if the restore was successful,
	 *         and <code>null</code> otherwise
	 */
	public Object newInstance(URL persistenceStoreURL, Map runtimeArguments) {
		return restore(persistenceStoreURL, runtimeArguments);
	}

	/**
	 * Creates a new persistence policy. The Standard enumeration is used to
	 * select from pre-defined standard persistence policies
	 * 
	 * @param standardPolicy
	 * 			one of the pre-defined standard persistence policies
	 * @return persistence policy object
	 */
	public GvIPersistencePolicy newPersistencePolicy(
			GvIPersistencePolicy.Standard standardPolicy) {
		GvIPersistencePolicy policyImplementation = null;
		switch (standardPolicy) {
		case kON_ANY_CHANGE:
			policyImplementation = newPersistencePolicy(
					GvIPersistencePolicy.kPROPERTY_TRIGGER_TYPE, "onAnyChange");
			break;
		case kEACH_SECOND:
			policyImplementation = newPersistencePolicy(
					GvIPersistencePolicy.kPROPERTY_TRIGGER_TYPE, "onTimeInterval",
					GvIPersistencePolicy.kPROPERTY_TRIGGER_VALUE, "1000");
			break;
		case kEACH_MINUTE:
			policyImplementation = newPersistencePolicy(
					GvIPersistencePolicy.kPROPERTY_TRIGGER_TYPE, "onTimeInterval",
					GvIPersistencePolicy.kPROPERTY_TRIGGER_VALUE, "60000");
			break;
		default:
			throw new IllegalArgumentException("Standard policy unknown: "
					+ standardPolicy);
		}
		return policyImplementation;
	}

	/**
	 * Creates a new persistence policy. <code>configuration</code> specifies
	 * how to create the policy.
	 * 
	 * @param configuration
	 *            configuration of the policy
	 * @return persistence policy object
	 */
	public GvIPersistencePolicy newPersistencePolicy(
			Object[][] configuration) {
		return new GvDefaultPersistencePolicy(configuration);
	}

	/**
	 * Creates a new persistence policy. <code>propertyKeyAndValues</code>
	 * specifies how to create the policy.
	 * 
	 * @param propertyKeyAndValues
	 *            Пары ключей свойств и их значений
	 * @return persistence policy object
	 */
	public GvIPersistencePolicy newPersistencePolicy(
			String... propertyKeyAndValues) {
		GvDefaultPersistencePolicy policy = new GvDefaultPersistencePolicy();
		if (propertyKeyAndValues.length % 2 != 0) {
			throw new IllegalArgumentException(
					"Must supply property key and value pairs");
		}
		for (int i = 0; i < propertyKeyAndValues.length; i += 2) {
			policy.setProperty(propertyKeyAndValues[i],
					propertyKeyAndValues[i + 1]);
		}
		return policy;
	}

	/**
	 * Восстановление объекта из потока. Если поток не начинается с
	 * "&lt;?xml", его содержимое считается ZIP-сжатым.
	 * 
	 * @param inStream
	 *            архивный InputStream для restore
	 * @return reference на запрашиваемый объект, если успешно и/или
	 *         <code>null</code> в другом случае
	 * @see #restore(InputStream, boolean)
	 */
	public Object restore(InputStream inStream) {
		Object objRestored = null;
		try {
			if (!inStream.markSupported()) {
				inStream = new BufferedInputStream(inStream);
			}
			inStream.mark("<?xml".length());
			byte[] firstChars = new byte["<?xml".length()];
			inStream.read(firstChars);
			inStream.reset();

			if (new String(firstChars).equals("<?xml")) {
				GvLogger
						.logDebug(
								GvPersistenceManager.class,
								"GvPersistenceManager.restore(): restoring from archive input stream");
				Thread.currentThread().setContextClassLoader(
						getClass().getClassLoader());

				ExtendedXMLDecoder decoder = new ExtendedXMLDecoder(inStream,
						null, null);
				decoder.setExceptionListener(new ExceptionHandler(decoder,
						"Restoring from input stream"));
				objRestored = decoder.readObject();
				decoder.close();
			} else {
				objRestored = restore(inStream, true);
			}
			assignSource(objRestored, inStream);
		} catch (Exception exp) {
			GvLogger.logError(GvPersistenceManager.class, exp);
		}
		return objRestored;
	}

	/**
	 * Восстановление объекта из потока. При заданном флаге bCompress
	 * содержимое потока считается ZIP-сжатым и читается первый его элемент.
	 * 
	 * @param inStream
	 *            архивный InputStream для чтения данных
	 * @param bCompress
	 *            <code>true</code>, если восстанавливаемый объект
	 *            находится в формате ZIP.
	 * @return ссылка на требуемый объект, если restore завершился успехом,
	 *         <code>null</code> в другом случае
	 * @see #restore(InputStream)
	 */
	public Object restore(InputStream inStream, boolean bCompress) {
		Object objRestored = null;
		if (!bCompress) {
			objRestored = restore(inStream);
		} else {
			ZipInputStream in = null;
			XMLDecoder decoder = null;
			try {
				byte[] archiveContents = getArchiveInputBytes(inStream);
				in = new ZipInputStream(new ByteArrayInputStream(
						archiveContents));
				in.getNextEntry();

				GvLogger
						.logDebug(
								GvPersistenceManager.class,
								"GvPersistenceManager.restore(): restoring from archive input stream");
				Thread.currentThread().setContextClassLoader(
						getClass().getClassLoader());
				decoder = new XMLDecoder(in, null, null);
				decoder.setExceptionListener(new ExceptionHandler(decoder,
						"Restoring from input stream"));
				objRestored = decoder.readObject();
				if (objRestored instanceof GvIArchiveCache) {
					((GvIArchiveCache) objRestored)
							.setArchiveCache(archiveContents);
				}
			} catch (Exception exp) {
				GvLogger.logError(GvPersistenceManager.class, exp);
			} finally {
				if (decoder != null) {
					decoder.close();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioex) {
						GvLogger.logError(GvPersistenceManager.class, ioex);
					}
				}
			}
		}
		assignSource(objRestored, inStream);
		return objRestored;
	}

	/**
	 * Запрос хранилищ свойств через persistence agent.
	 * 
	 * @param target
	 *            владелец свойств, для которого выполняется запрос
	 * @param filterPropertyKeys
	 *            ключи свойств для фильтрации результатов
	 * @param orderByPropertyKey
	 *            имя property key, по значениям которого упорядочиваются
	 *            результаты
	 * @param bAscending
	 *            true для сортировки в ascending порядке, false
	 *            в противоположном случае
	 * @param limit
	 *            ограничение числа результатов
	 * @return GvIPropertiesStore object references
	 */
	public List<GvIPropertiesStore> query(GvIPropertiesOwner target,
			String[] filterPropertyKeys, String orderByPropertyKey,
			boolean bAscending, int limit) throws Exception {
		return getPersistenceAgent().query(target,
				filterPropertyKeys, orderByPropertyKey, bAscending, limit);
	}

	/**
	 * Восстановление сохраненной формы 'targetClass' по URL, возвращаемому
	 * для targetClass getDefaultArchiveURL.
	 * 
	 * @param targetClass
	 *            Class, определяющая URL archive
	 * @return Object создается из восстанавливаемых данных, или
	 *         <code>null</code> если операция restore завершилась неуспехом.
	 * @see #getDefaultArchiveURL
	 */
	public Object restore(Class targetClass) {
		return restore(getDefaultArchiveURL(targetClass));
	}

	/**
	 * Restores the persistent object represented by the provided URL, with
	 * runtime arguments set to <code>null</code>.
	 * 
	 * @param restoreURL
	 *            URL of the archive
	 * @return reference to the requested object if successful, or
	 *         <code>null</code> otherwise.
	 * @see #restore(URL, Map)
	 * @see #restore(URL, boolean)
	 * @see #restore(URL, Map, boolean)
	 */
	public Object restore(URL restoreURL) {
		return restore(restoreURL, null);
	}

	/**
	 * Restores the persistent object represented by the provided URL through
	 * the persistence agent.
	 * 
	 * @param restoreURL
	 *            URL of the archive
	 * @param runtimeArguments
	 *            map of key-value pairs to specify runtime arguments (attribute
	 *            values) for arguments (attributes) in the archive
	 * @return reference to the requested object if successful, or
	 *         <code>null</code> otherwise.
	 * @see #restore(URL)
	 * @see #restore(URL, boolean)
	 * @see #restore(URL, Map, boolean)
	 */
	public Object restore(URL restoreURL, Map runtimeArguments) {
		Object result = null;
		try {
			result = getPersistenceAgent().restore(restoreURL,
					runtimeArguments);
		} catch (FileNotFoundException fnf) {
			GvLogger
					.logDebug(
							GvPersistenceManager.class,
							"GvPersistenceManager.restore(): file not found: "
									+ restoreURL.getPath());
		} catch (Exception exp) {
			GvLogger.logError(GvPersistenceManager.class, "", exp, true);
		}
		assignSource(result, restoreURL);
		return result;
	}

	/**
	 * Восстановление persistent объекта по URL'у (ZIP-сжатого, если bCompress
	 * имеет истинное значение) с runtime аргументами, установленными в
	 * <code>null</code>.
	 * 
	 * @param restoreURL
	 *            URL архива
	 * @param bCompress
	 *            указывает, сжат ли архив ZIP'ом
	 * @return ссылка на требуемый объект (object) если restore будет успешным
	 * @see #restore(URL)
	 * @see #restore(URL, Map)
	 * @see #restore(URL, Map, boolean)
	 */
	public Object restore(URL restoreURL, boolean bCompress) {
		return restore(restoreURL, null, bCompress);
	}

	/**
	 * Восстановление persistent объекта по URL'у (ZIP-сжатого, если bCompress
	 * имеет истинное значение)
	 * 
	 * @param restoreURL
	 *            URL архива
	 * @param runtimeArguments
	 *            Map пар ключ-значение для указания runtime параметров
	 *            (значения атрибутов) для аргументов (atrributes) в архиве
	 * @param bCompress
	 *            указывает, сжат ли архив ZIP'ом
	 * @return ссылка на требуемый объект (object) если restore будет успешным
	 * @see #restore(URL)
	 * @see #restore(URL, Map)
	 * @see #restore(URL, boolean)
	 */
	public Object restore(URL restoreURL, Map runtimeArguments, boolean bCompress) {
		Object objRestored = null;
		if (!bCompress) {
			objRestored = restore(restoreURL, runtimeArguments);
		} else {
			ZipInputStream in = null;
			XMLDecoder decoder = null;
			try {
				restoreURL = getArchiveURL(restoreURL, true);
				InputStream inStream = restoreURL.openStream();
				byte[] archiveContents = getArchiveInputBytes(inStream);

				String restoreURLString = restoreURL.toString();

				in = new ZipInputStream(new ByteArrayInputStream(
						archiveContents));
				GvLogger.logInfo(GvPersistenceManager.class,
						"GvPersistenceManager.restore(): restoring from archive "
								+ restoreURLString);

				// пропускаем элементы manifest'а и подписи JAR
				ZipEntry entry = in.getNextEntry();
				while (entry != null) {
					String uCaseEntryName = entry.getName().toUpperCase();
					if (uCaseEntryName.endsWith(".MF")
							|| uCaseEntryName.endsWith(".SF")
							|| uCaseEntryName.endsWith(".DSA")) {
						entry = in.getNextEntry();
					} else {
						break;
					}
				}

				if (entry != null) {
					Thread.currentThread().setContextClassLoader(
							getClass().getClassLoader());

					decoder = new XMLDecoder(in, null, null);
					decoder.setExceptionListener(new ExceptionHandler(decoder,
							"Restoring " + restoreURLString));
					objRestored = decoder.readObject();
					if (objRestored instanceof GvIArchiveCache) {
						((GvIArchiveCache) objRestored)
								.setArchiveCache(archiveContents);
					}
				} else {
					throw new Exception("Can't find archive entry");
				}
			} catch (Exception exp) {
				GvLogger
						.logError(GvPersistenceManager.class, "", exp, true);
			} finally {
				if (decoder != null) {
					decoder.close();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioex) {
						GvLogger.logError(GvPersistenceManager.class, ioex);
					}
				}
			}
		}
		assignSource(objRestored, restoreURL);
		return objRestored;
	}

	/**
	 * Сохранение 'target' по URL архива, используемому для него по-умолчанию
	 * 
	 * @param target
	 *            object persist
	 * @return the {@link File} в который 'target' был сохранен
	 */
	public File save(Object target) {
		String sourceFilename = new File(getDefaultArchiveURL(target)
				.getPath()).getAbsolutePath();
		return save(target, sourceFilename);
	}

	/**
	 * Сохранение 'target' в соответствии со стандартной persistence policy
	 * 
	 * @param target
	 *            объект для сохранения
	 * @param standardPolicy
	 *            a {@link GvIPersistencePolicy.Standard} представляющий standard
	 *            policy
	 * @return результат сохранения persistence agent'ом
	 */
	public Object save(Object target,
			GvIPersistencePolicy.Standard standardPolicy) {
		return save(target, newPersistencePolicy(standardPolicy));
	}

	/**
	 * Сохранение 'target' в соответствии с persistence policy
	 * 
	 * @param target
	 *            объект для сохранения
	 * @param agentPolicy
	 *            persistence policy
	 * @return результат сохранения persistence agent'ом
	 */
	public Object save(Object target,
			GvIPersistencePolicy agentPolicy) {
		return getPersistenceAgent().save(target, agentPolicy);
	}

	/**
	 * Persists <code>target</code> in a file at the <code>savePathname</code>
	 * location, compressed if the pathname ends with "zml".
	 * 
	 * @param target
	 *            object для persistence
	 * @param savePathname
	 *            the path of the File where target should be persisted.
	 * @return the File в который 'target' был сохранен
	 * @see #save(Object, List, Object[][], String, boolean, OutputStream)
	 * @see #save(Object, List, Object[][], String, boolean, OutputStream,
	 *      boolean)
	 */
	public File save(Object target, String savePathname) {
		boolean bCompress = savePathname.toLowerCase().endsWith("zml");

		return save(target, null, null, savePathname, bCompress);
	}

	public File save(Object target, List customDelegatesList,
			Object[][] ignorePropertyChangeListeners, String savePathname,
			boolean bCompress) {
		return (File) save(target, customDelegatesList,
				ignorePropertyChangeListeners, savePathname, bCompress, null);
	}

	/**
	 * Сохраняет target, закрывая outputStream по завершении
	 * 
	 * @param target
	 *            объект для сохранения
	 * @param customDelegatesList
	 *            list custom persistence delegate'ов
	 * @param ignorePropertyChangeListeners
	 *            property change listener'ы, игнорируемые при сохранении
	 * @param savePathname
	 *            the path of the File where target should be persisted.
	 * @param bCompress
	 *            сжимать ли архив ZIP'ом
	 * @param outputStream
	 *            поток вывода для записи данных
	 * @return результат сохранения persistence agent'ом
	 */
	public Object save(Object target, List customDelegatesList,
			Object[][] ignorePropertyChangeListeners, String savePathname,
			boolean bCompress, OutputStream outputStream) {
		return save(target, customDelegatesList,
				ignorePropertyChangeListeners, savePathname, bCompress,
				outputStream, false);
	}

	/**
	 * Сохраняет target через persistence agent
	 * 
	 * @param target
	 *            объект для сохранения
	 * @param customDelegatesList
	 *            list custom persistence delegate'ов
	 * @param ignorePropertyChangeListeners
	 *            property change listener'ы, игнорируемые при сохранении
	 * @param savePathname
	 *            the path of the File where target should be persisted.
	 * @param bCompress
	 *            сжимать ли архив ZIP'ом
	 * @param outputStream
	 *            поток вывода для записи данных
	 * @param bOutputStreamLeaveOpen
	 *            оставить ли outputStream открытым по завершении
	 * @return результат сохранения persistence agent'ом
	 */
	public Object save(Object target, List customDelegatesList,
			Object[][] ignorePropertyChangeListeners, String savePathname,
			boolean bCompress, OutputStream outputStream,
			boolean bOutputStreamLeaveOpen) {
		return getPersistenceAgent().save(target, customDelegatesList,
				ignorePropertyChangeListeners, savePathname, bCompress,
				outputStream, bOutputStreamLeaveOpen);
	}

	/**
	 * Sets the default archive file types for which persistence is supported
	 * 
	 * @param defaultFileTypes
	 *            an array of String suffixes for archive file references
	 */
	public void setDefaultArchiveFileTypes(String[] defaultFileTypes) {
		defaultArchiveFileTypes = defaultFileTypes;
	}

	/**
	 * Sets the default PersistenceDelegate for <code>targetClass</code> to
	 * <code>defaultDelegate</code>
	 * 
	 * @param targetClass
	 *            the target Class whose delegate is being set
	 * @param defaultDelegate
	 *            the delegate, используемый по-умолчанию для 'targetClass'
	 */
	public void setDefaultPersistenceDelegate(Class targetClass,
			Object defaultDelegate) {
		getDefaultPersistenceDelegates().put(targetClass.getName(),
				defaultDelegate);
	}

	/**
	 * Устанавливает the default persistence delegates
	 * 
	 * @param defaultDelegates
	 *            new default persistence delegates
	 */
	public void setDefaultPersistenceDelegates(Map<String,Object> defaultDelegates) {
		defaultPersistenceDelegates = defaultDelegates;
	}

	/**
	 * Устанавливает persistence agent, который выполняет реальные
	 * save, restore и query операции с persistent данными.
	 * 
	 * @param newAgent
	 *            the new persistence agent to be used for all subsequent
	 *            persistence activity
	 * @return the previous persistence agent
	 * @see GvIPersistenceAgent
	 */
	public GvIPersistenceAgent setPersistenceAgent(
			GvIPersistenceAgent newAgent) {
		GvIPersistenceAgent oldAgent = persistenceAgent;
		persistenceAgent = newAgent;
		return oldAgent;
	}

	/**
	 * Sets the log level используемый для рапортов о вызовах persistence
	 * операций
	 * 
	 * @param reportLogLevel
	 *            один из уровней LOGLEVEL
	 * @see #getPersistenceInvokeReportLogLevel
	 */
	public void setPersistenceInvokeReportLogLevel(Integer reportLogLevel) {
		persistenceInvokeReportLogLevel = reportLogLevel;
	}

	/**
	 * Sets the log level используемый для рапортов о статусе persistence
	 * 
	 * @param reportLogLevel
	 *            один из уровней LOGLEVEL
	 * @see #getPersistenceReportLogLevel
	 * @see GvLogger
	 */
	public void setPersistenceReportLogLevel(Integer reportLogLevel) {
		persistenceReportLogLevel = reportLogLevel;
	}

	/**
	 * Декодирует объект из его XML представления
	 * 
	 * @param encoded
	 *            XML представление объекта, например
	 *            &lt;string&gt;aString&lt;/string&gt;
	 * @return декодированный объект
	 */
	public static Object xmlObjDecode(String encoded) {
		Object decoded = null;
		XMLDecoder decoder = null;

		if (encoded.startsWith(kPROPERTIES_XML_STRING_PREFIX)) {
			decoded = encoded.substring(encoded.indexOf('>') + 1,
					encoded.lastIndexOf('<')).trim();
		} else {
			try {
				encoded = xmlObjRepresentationWrap(encoded);
				decoder = new XMLDecoder(new ByteArrayInputStream(
						encoded.getBytes()));
				decoded = decoder.readObject();
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				throw aioobe;
			} finally {
				if (decoder != null) {
					decoder.close();
				}
			}
		}
		return decoded;
	}

	/**
	 * Кодирует объект в XML без переводов строк
	 * 
	 * @param target
	 *            Object для представления в XML
	 * @return XML представление 'target'
	 */
	public static String xmlObjEncode(Object target) {
		String encoded;
		if (target instanceof String || target instanceof Number) {
			encoded = xmlObjEncodeStringOrNumber(target);
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GvProperties.getPersistenceService().save(target, null,
					null, null, false, out, false);
			encoded = new String(out.toByteArray());
			encoded = encoded.replaceAll("\n", "");
		}

		return encoded;
	}

	protected static String xmlObjEncodeStringOrNumber(Object target) {
		String encoded;
		String representation = target.toString();
		if (target instanceof String) {
			encoded = kPROPERTIES_XML_STRING_PREFIX
					+ representation.replaceAll("\n", "")
					+ kPROPERTIES_XML_STRING_SUFFIX;
		} else if (target instanceof Double) {
			encoded = kPROPERTIES_XML_DOUBLE_PREFIX + representation
					+ kPROPERTIES_XML_DOUBLE_SUFFIX;
		} else if (target instanceof Float) {
			encoded = kPROPERTIES_XML_FLOAT_PREFIX + representation
					+ kPROPERTIES_XML_FLOAT_SUFFIX;
		} else if (target instanceof Integer) {
			encoded = kPROPERTIES_XML_INTEGER_PREFIX + representation
					+ kPROPERTIES_XML_INTEGER_SUFFIX;
		} else if (target instanceof Long) {
			encoded = kPROPERTIES_XML_LONG_PREFIX + representation
					+ kPROPERTIES_XML_LONG_SUFFIX;
		} else {
			throw new IllegalArgumentException(
					"target must be a String or a Number");
		}
		return encoded;
	}

	/**
	 * Returns 'wrapped' without its root java tag, if it has one.
	 * 
	 * @param wrapped
	 *            XML representation, possibly including its root java tag
	 * @return the representation without the root java tag
	 */
	public static String xmlObjRepresentationUnwrap(String wrapped) {
		String unwrapped = wrapped;
		String xmlObjPrefix = getXMLObjPrefix();

		if (xmlObjPrefix == null) {
			assignXMLObjPrefixAndSuffix();
			xmlObjPrefix = getXMLObjPrefix();
		}
		if (wrapped.indexOf(xmlObjPrefix) >= 0) {
			unwrapped = wrapped.substring(xmlObjPrefix.length(), wrapped
					.indexOf(getXMLObjSuffix())).trim();
		}
		return unwrapped;
	}

	/**
	 * Returns 'unwrapped' wrapped in the root java tag, suitable for being
	 * decoded
	 * 
	 * @param unwrapped
	 *            XML representation of an object without the root java tag
	 * @return 'unwrapped' with the root java tag in place
	 */
	public static String xmlObjRepresentationWrap(String unwrapped) {
		String wrapped = null;
		String xmlObjPrefix = getXMLObjPrefix();

		if (xmlObjPrefix == null) {
			assignXMLObjPrefixAndSuffix();
			xmlObjPrefix = getXMLObjPrefix();
		}
		wrapped = xmlObjPrefix + unwrapped + getXMLObjSuffix();
		return wrapped;
	}

	/**
	 * An input stream on a URL which allows the caller to determine both the
	 * source URL and the runtime arguments (arbitrary [key-value]-pairs
	 * of attribute names with values).
	 */
	public static class ArchiveURLInputStream extends BufferedInputStream {
		protected URL url;
		protected Map runtimeArguments;

		/**
		 * Creates a new instance.
		 * 
		 * @param archiveURL
		 *            the source of the stream being opened
		 * @param runtimeArguments
		 *            аргументы (значения атрибутов), используемые во время restore
		 * @exception IOException
		 *                in case stream cannot be opened
		 * @exception URISyntaxException
		 *                issue raised
		 */
		public ArchiveURLInputStream(URL archiveURL, Map runtimeArguments)
				throws IOException, URISyntaxException {
			super(archiveURL.openStream());
			url = archiveURL;
			this.runtimeArguments = runtimeArguments;
		}

		/**
		 * @return url
		 */
		public URL getURL() {
			return url;
		}

		/**
		 * @return runtime arguments
		 */
		public Map getRuntimeArguments() {
			return runtimeArguments;
		}

	}

	/**
	 * Exception listener: for an Encoder owner requests it to stop, otherwise
	 * logs the exception.
	 */
	public static class ExceptionHandler implements ExceptionListener {
		protected Object owner;
		protected String name;

		/**
		 * Creates a new instance.
		 * 
		 * @param owner
		 *            encoder or decoder the listener is attached to
		 * @param name
		 *            name used when reporting the exception
		 */
		public ExceptionHandler(Object owner, String name) {
			this.owner = owner;
			this.name = name;
		}

		/**
		 * Invoked when an exception occurs.
		 * 
		 * @param e
		 *            the Exception which occurred
		 */
		public void exceptionThrown(Exception e) {
			if (owner instanceof Encoder) {
				if (!(e instanceof PersistenceInconsistentException)) {
					((Encoder) owner)
							.setStopRequested(new Exception(
									"GvPersistenceManager.ExceptionHandler: "
											+ name, e));
				}
			} else {
				GvLogger.logError(this,
						"GvPersistenceManager.ExceptionHandler: " + name + ":",
						e, true);
			}
		}
	}

	/**
	 * Exception signalling an inconsistency during persistence; it does not
	 * stop an Encoder.
	 */
	public static class PersistenceInconsistentException extends Exception {

		/**
		 * Creates a new instance.
		 */
		public PersistenceInconsistentException() {
			super();
		}

		/**
		 * Creates a new instance.
		 * 
		 * @param message
		 *            as for Exception
		 */
		public PersistenceInconsistentException(String message) {
			super(message);
		}

		/**
		 * Creates a new instance.
		 * 
		 * @param message
		 *            as for Exception
		 * @param cause
		 *            as for Exception
		 */
		public PersistenceInconsistentException(String message,
				Throwable cause) {
			super(message, cause);
		}

		/**
		 * Creates a new instance.
		 * 
		 * @param cause
		 *            as for Exception
		 */
		public PersistenceInconsistentException(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * XMLDecoder with support for 'include' relative to the current archive
	 * URL and for substitution of runtime arguments.
	 */
	public static class ExtendedXMLDecoder extends XMLDecoder {

		/**
		 * Creates a new instance.
		 * 
		 * @param in
		 *            input stream
		 * @param owner
		 *            owner
		 * @param exceptionListener
		 *            exceptionListener
		 */
		public ExtendedXMLDecoder(InputStream in, Object owner,
				ExceptionListener exceptionListener) {
			super(in, owner, exceptionListener);
		}

		public InputStream getInputStream() {
			return in;
		}

		/*
		 * Parses the included archive, resolved relative to the URL of the
		 * current archive.
		 */
		public void include(String includePath) {
			if (!(in instanceof ArchiveURLInputStream)) {
				getExceptionListener()
						.exceptionThrown(
								new IllegalStateException(
										"'include' encountered in unknown input stream"));
				return;
			}

			URL currentURL = ((ArchiveURLInputStream) in).getURL();
			InputStream inStream = null;

			try {
				URL url = new URL(currentURL, includePath);
				inStream = url.openStream();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				factory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				factory.newSAXParser().parse(inStream, handler);
			} catch (ParserConfigurationException pce) {
				getExceptionListener().exceptionThrown(pce);
			} catch (SAXException se) {
				Exception e = se.getException();
				getExceptionListener().exceptionThrown(e == null ? se : e);
			} catch (IOException ioex) {
				getExceptionListener().exceptionThrown(ioex);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException ioex) {
						GvLogger.logError(this, ioex);
					}
				}
			}
		}

		@Override
		public void setSAXHandler(HandlerBase saxHandler) {
			Map runtimeArguments = in instanceof ArchiveURLInputStream ? ((ArchiveURLInputStream) in)
					.getRuntimeArguments()
					: null;
			super.setSAXHandler(new SAXHandler(this,
					runtimeArguments));
		}

		/**
		 * Inner handler class to provide for 'substitution' support for the 'id'
		 * attribute.
		 */
		public static class SAXHandler extends ObjectHandler {
			protected Map runtimeArguments;
			protected String activeTagName; // tag of the element being substituted

			protected int activeTagNameNested; // nesting of same-named tags inside it

			protected String activeIdValue; // id attribute value of activeTagName

			public SAXHandler(XMLDecoder decoder, Map runtimeArguments) {
				super(decoder);

				this.runtimeArguments = runtimeArguments;
			}

			@Override
			public void endElement(String name) throws SAXException {
				String tName = name.intern();
				boolean bHandled = activeIdValue != null;

				if (tName == activeTagName) {
					if (activeTagNameNested == 0) {
						GvLogger
								.logInfo(
										this,
										"GvPersistenceManager.SAXHandler.endElement(): substituting runtime argument value for "
												+ activeIdValue);
						addArg(runtimeArguments.get(activeIdValue));

						// substitution of the id-specified element is complete
						activeTagName = null;
						activeIdValue = null;
					} else {
						activeTagNameNested--;
					}
				}

				if (!bHandled) {
					super.endElement(name);
				}
			}

			@Override
			protected Object lookup(String elementName) {
				Object retVal = null;

				if (runtimeArguments != null) {
					retVal = runtimeArguments.get(elementName);
				}
				if (retVal == null) {
					retVal = super.lookup(elementName);
				} else {
					GvLogger
							.logInfo(
									this,
									"GvPersistenceManager.SAXHandler.lookup(): substituting runtime argument value for "
											+ elementName);
				}

				return retVal;
			}

			@Override
			public void startElement(String name, AttributeList attrs)
					throws SAXException {
				boolean bHandled = activeIdValue != null;

				if (runtimeArguments != null) {
					String tagName = name.intern();

					if (activeTagName != null) {
						if (activeTagName == tagName) {
							activeTagNameNested++;
						}
					} else {
						if (attrs != null && attrs.getLength() > 0) {
							int iMax = attrs.getLength();

							for (int i = 0; i < iMax; i++) {
								// look for the 'id' attribute
								String attributeName = attrs.getName(i)
										.intern();
								if (attributeName == "id".intern()) {
									String attrValue = attrs.getValue(i);

									// 'substituting runtime object value'
									if (runtimeArguments.get(attrValue) != null) {
										activeTagName = tagName;
										activeTagNameNested = 0;
										activeIdValue = attrValue;
										bHandled = true;
									}
									break;
								}
							}
						}
					}
				}

				if (!bHandled) {
					super.startElement(name, attrs);
				}
			}
		}
	}

	/**
	 * XMLEncoder giving access to its output stream.
	 */
	public static class ExtendedXMLEncoder extends XMLEncoder {

		/**
		 * Creates a new instance.
		 * 
		 * @param out
		 *            the stream to which XML representation will be written
		 */
		public ExtendedXMLEncoder(OutputStream out) {
			super(out);
		}

		/**
		 * Returns outputStream where encoding is being sent.
		 * 
		 * @return outputStream
		 */
		public OutputStream getOutputStream() {
			return out;
		}
	}

	public static final String kPROPERTIES_XML_JAVA_PREFIX = "<java";

	public static final String kPROPERTIES_XML_JAVA_SUFFIX = "</java";

	public static final String kPROPERTIES_XML_DOUBLE_PREFIX = "<double>";

	public static final String kPROPERTIES_XML_DOUBLE_SUFFIX = "</double>";

	public static final String kPROPERTIES_XML_FLOAT_PREFIX = "<float>";

	public static final String kPROPERTIES_XML_FLOAT_SUFFIX = "</float>";

	public static final String kPROPERTIES_XML_INTEGER_PREFIX = "<int>";

	public static final String kPROPERTIES_XML_INTEGER_SUFFIX = "</int>";

	public static final String kPROPERTIES_XML_LONG_PREFIX = "<long>";

	public static final String kPROPERTIES_XML_LONG_SUFFIX = "</long>";

	public static final String kPROPERTIES_XML_STRING_PREFIX = "<string>";

	public static final String kPROPERTIES_XML_STRING_SUFFIX = "</string>";

	/** Default PersistenceDelegates templates */
	public static final InitializableHashtable<String, String> kDEFAULT_PERSISTENCE_DELEGATES_TEMPLATES = new InitializableHashtable(
			new Object[][] {

					new String[] { "com.evromex.editor.GvURL",
							"com.evromex.persistence.GvGvURLPersistenceDelegate" },
					new String[] {
							"com.evromex.properties.GvPropertyAttributes",
							"com.evromex.persistence.GvPropertiesTablePersistenceDelegate" },
					new String[] {
							"com.evromex.properties.datastore.GvPropertiesTable",
							"com.evromex.persistence.GvPropertiesTablePersistenceDelegate" },

					new String[] { "com.evromex.util.GvHashtable",
							"com.evromex.javabugfixes.onefourtwo.beans.java_util_Hashtable_PersistenceDelegate" },
					new String[] {
							"com.evromex.util.InitializableHashtable",
							"com.evromex.javabugfixes.onefourtwo.beans.java_util_Hashtable_PersistenceDelegate" },

					new String[] { "javax.swing.ActionMap",
							"com.evromex.persistence.GvActionMapPersistenceDelegate" },
					new String[] { "javax.swing.ImageIcon",
							"com.evromex.persistence.GvImageIconPersistenceDelegate" },
					new String[] { "javax.swing.InputMap",
							"com.evromex.persistence.GvInputMapPersistenceDelegate" },
					new String[] {
							"javax.swing.table.DefaultTableColumnModel",
							"com.evromex.persistence.GvDefaultTableColumnModelPersistenceDelegate" },
					new String[] { "javax.swing.table.DefaultTableModel",
							"com.evromex.persistence.GvDefaultTableModelPersistenceDelegate" },
					new String[] { "javax.swing.JLayeredPane",
							"com.evromex.persistence.GvJLayeredPanePersistenceDelegate" },
					new String[] { "javax.swing.JSplitPane",
							"com.evromex.persistence.GvJSplitPanePersistenceDelegate" },
					new String[] { "javax.swing.JTable",
							"com.evromex.persistence.GvJTablePersistenceDelegate" },
					new String[] { "javax.swing.JTree",
							"com.evromex.persistence.GvJTreePersistenceDelegate" },
					new String[] { "javax.swing.tree.TreePath",
							"com.evromex.persistence.GvTreePathPersistenceDelegate" },

					new String[] { "java.io.File",
							"com.evromex.persistence.GvFilePersistenceDelegate" },
					new String[] { "java.net.URL",
							"com.evromex.persistence.GvGvURLPersistenceDelegate" },
					new String[] { "javax.swing.KeyStroke",
							"com.evromex.persistence.GvKeyStrokePersistenceDelegate" } });

	protected static GvIPersistence sharedInstance;

	protected static GvIPersistenceAgent persistenceAgent; // for persistence
															// agent context

	// Используемые по умолчанию суффиксы имен файлов архивов
	protected static String[] defaultArchiveFileTypes = { ".xml", ".zml",
			".mga", ".mgz" };

	// default persistence delegates, keyed by class name
	protected static Map<String, Object> defaultPersistenceDelegates;

	protected static Integer persistenceReportLogLevel; // for status reports

	protected static Integer persistenceInvokeReportLogLevel; // for invoke reports

	protected static String xmlObjPrefix, xmlObjSuffix;
	static {
		GvIPersistence shared = new GvPersistenceManager().getSharedInstance();
		shared.setPersistenceReportLogLevel(GvLogger.kLOGLEVEL_ALL);
		shared.setPersistenceInvokeReportLogLevel(GvLogger.kLOGLEVEL_ALL);
	}
}
