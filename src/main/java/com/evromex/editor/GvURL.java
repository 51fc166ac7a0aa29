package com.evromex.editor;

import com.evromex.properties.GvProperties;

import java.io.File;
import java.net.URL;

/**
 * Пути file URL'ов относительно рабочего каталога (GvProperties).
 */
public class GvURL {

	protected static GvURL sharedInstance;

	public static GvURL getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new GvURL();
		}
		return sharedInstance;
	}

	/**
	 * @return путь рабочего каталога в форме пути URL, с '/' в конце
	 */
	protected String getBasePath() {
		String basePath = new File((String) GvProperties
				.getProperty(GvProperties.kPROPERTY_WORKING_DIRECTORY))
				.getAbsoluteFile().toURI().getPath();
		return basePath.endsWith("/") ? basePath : basePath + '/';
	}

	/**
	 * @return путь 'url' относительно рабочего каталога, если file URL лежит
	 *         в нем, иначе путь 'url' без изменений
	 */
	public String getRelativePath(URL url) {
		String path = url.getPath();
		String basePath = getBasePath();
		if ("file".equals(url.getProtocol()) && path.startsWith(basePath)) {
			path = path.substring(basePath.length());
		}
		return path;
	}

	/**
	 * @return путь 'url', сделанный абсолютным относительно рабочего каталога
	 */
	public String getAbsolutePath(URL url) {
		String path = url.getPath();
		return path.startsWith("/") ? path : getBasePath() + path;
	}
}
