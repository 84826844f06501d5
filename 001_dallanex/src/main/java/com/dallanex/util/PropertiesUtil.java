package com.dallanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * static properties file access with cache, reloaded when the file changes
 */
public class PropertiesUtil {
	/**
	 * unpublic log
	 */
	private static final Log4j log = new Log4j();
	
	/**
	 * Keyed by the file name after the extension is appended, so "a" and "a.properties" share one
	 * entry.
	 */
	private static Hashtable<String, _PropCache> propCache = new Hashtable<String, _PropCache>();
	
	public static int getInteger(String prop_file, String key) {
		return getInteger(prop_file, key, 0);
	}
	
	public static int getInteger(String prop_file, String key, int dft) {
		String str = getString(prop_file, key);
		if (str != null) {
			try {
				return Integer.parseInt(str);
			}catch (NumberFormatException e) {
				log.warn(e);
			}
		}
		return dft;
	}
	
	public static boolean getBoolean(String prop_file, String key) {
		return getBoolean(prop_file, key, false);		
	}
	
	public static boolean getBoolean(String prop_file, String key, boolean dft) {
		String str = getString(prop_file, key);
		if (str != null) {
			// Only "true", in any case, gives true; any other present value gives false, not dft.
			return Boolean.valueOf(str);
		}
		return dft;
	}
	
	public static String getChinese(String prop_file, String key) {
		return getChinese(prop_file, key, null);
	}
	
	/**
	 * 返回用GBK编码的字符串
	 * @param prop_file 属性文件
	 * @param key 键值
	 * @param dft 默认返回值
	 * @return
	 */
	public static String getChinese(String prop_file, String key, String dft) {
		String str = getString(prop_file, key);
		if (str != null) {
			try {
				// Properties.load reads bytes as ISO-8859-1, so re-encoding that way restores the
				// raw bytes, which are then decoded as GBK.
				return new String(str.getBytes("ISO8859-1"), "GBK"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (UnsupportedEncodingException e) {
				log.warn(e);
			}
		}
		return dft;
	}

	public static String getString(String prop_file, String key) {
		return getString(prop_file, key, null);
	}
	
	public static String getString(String prop_file, String key, String dft) {
		if (!prop_file.endsWith(".properties") && !prop_file.endsWith(".ini")) { //$NON-NLS-1$ //$NON-NLS-2$
			prop_file += ".properties"; //$NON-NLS-1$
		}
		_PropCache prop = propCache.get(prop_file);
		// A missing file is not cached, so every call retries it and returns dft meanwhile; only
		// non-FileNotFound errors are logged.
		if (prop == null) {
			try {
				prop = new _PropCache(prop_file);
			} catch (IOException e) {
				if (!(e instanceof FileNotFoundException)) {
					log.info(e);
				}
				return dft;
			}
			propCache.put(prop_file, prop);
		}
		String str = prop.getProperty(key, dft);
		if (str != null) {
			// The default is trimmed as well as values read from the file.
			str = str.trim();
		}
		return str;
	}
	
	public static void setString(String prop_file, String key, String value) throws IOException {
		if (!prop_file.endsWith(".properties") && !prop_file.endsWith(".ini")) { //$NON-NLS-1$ //$NON-NLS-2$
			prop_file += ".properties"; //$NON-NLS-1$
		}
		File file = new File(prop_file);
		Properties prop = new Properties();
		try {
            FileInputStream fis = new FileInputStream(file);
            prop.load(fis);
            fis.close();
        }
        catch (FileNotFoundException e) {
        }
        
        // store() rewrites the whole file, so its comments and ordering are not kept.
        FileOutputStream fos = new FileOutputStream(file);
		prop.put(key, value);
		prop.store(fos, null);
		fos.close();
		
		//如果通过这种方式只是put操作，应该维护propCache
		_PropCache _prop = propCache.get(prop_file);
		// The explicit reload catches writes that fall within the same modification-time tick as
		// the last load.
		if (_prop != null) {
			_prop.reload();
		}
	}

	private static class _PropCache {
		private String filename;
		private long lastLoad;
		private Properties prop;
		
		public _PropCache(String prop_file) throws IOException {
			File file = new File(prop_file);
            FileInputStream fis = new FileInputStream(file);
            prop = new Properties();
            prop.load(fis);
            fis.close();
            filename = file.getAbsolutePath();
            // The file's own modification time is stored, so the comparison never mixes in the
            // system clock.
            lastLoad = file.lastModified();
		}
		
		public String getProperty(String key, String dft) {
			File file = new File(filename);
			if (lastLoad < file.lastModified()) {
				reload();
			}
			return prop.getProperty(key, dft);
		}
		
		/**
		 * Refills the existing Properties object; on failure the old values and lastLoad stay, so
		 * the next read tries again.
		 */
		public void reload() {
			File file = new File(filename);
			try {
				Properties prop = new Properties();
				FileInputStream fis = new FileInputStream(file);
	            prop.load(fis);
	            fis.close();
	            this.prop.clear();
	            this.prop.putAll(prop);
	            lastLoad = file.lastModified();
			} catch (IOException e) {
				log.warn(e);
			}
            
            log.all(new Object[]{filename, " reloaded."});
		}
	}
	
}
