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
 * 配置文件读取类 将所有读取的属性文件以Hash映射方式存于内存 ,以加快读取速度
 * 可提供唯一属性文件名, 或者相对类路径路径文件名
 * lang.System类提供的java.class.path属性, 将描述已设置的有效类路径
 */
public class PropertiesUtil {
	/**
	 * 日志对象
	 */
	private static final Log4j log = new Log4j();

	/**
	 * Hash Cache映射. 保存属性文件名到属性文件Cache的映射
	 */
	private static Hashtable<String/* filename */, _PropCache> propCache = new Hashtable<String, _PropCache>();

	/**
	 * 将某属性以整数形式返回, 缺省返回0
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @return
	 */
	public static int getInteger( String prop_file, String key)
	{
		return getInteger(prop_file, key, 0);
	}

	/**
	 * 将某属性以整数形式返回
	 * 
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @param dft 缺省值
	 * @return
	 */
	public static int getInteger( String prop_file, String key, int dft )
	{
		String str = getString(prop_file, key);
		if (str == null){ // 查询失败, 则返回缺省值
			return dft;
		}
		try	{
			// The value is already trimmed, so " 5 " parses to 5. Unparseable text logs a warning
			// and returns dft.
			return Integer.parseInt(str);
		}
		catch (NumberFormatException e)	{
			log.warn(e);
			return dft;
		}
	}

	/**
	 * 将某属性以boolean形式返回, 缺省false
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @return
	 */
	public static boolean getBoolean( String prop_file, String key)
	{
		return getBoolean(prop_file, key, false);
	}

	/**
	 * 将某属性以boolean形式返回
	 * 
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @param dft 缺省值
	 * @return
	 */
	public static boolean getBoolean( String prop_file, String key, boolean dft )
	{
		String str = getString(prop_file, key);
		if (str == null){ // 查询失败, 则返回缺省值
			return dft;
		}
		// Only "true", in any case, gives true. Any other text gives false, not dft.
		return Boolean.valueOf(str);
	}

	/**
	 * 取得中文属性值, 将ISO8859-1编码读取的属性值按GBK重新解析, 缺省null
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @return
	 */
	public static String getChinese( String prop_file, String key)
	{
		return getChinese(prop_file, key, null);
	}

	/**
	 * 取得中文属性值, 将ISO8859-1编码读取的属性值按GBK重新解析
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @param dft 缺省值
	 * @return
	 */
	public static String getChinese( String prop_file, String key, String dft )
	{
		String str = getString(prop_file, key);
		if (str == null){ // 查询失败, 则返回缺省值
			return dft;
		}
		try	{
			// Properties.load reads bytes as ISO-8859-1. Re-encoding recovers the original bytes,
			// which are then decoded as GBK.
			return new String(str.getBytes("ISO8859-1"), "GBK");
		}
		catch (UnsupportedEncodingException e) {
			log.warn(e);
			return dft;
		}
	}

	/**
	 * 得到属性值(字符输出), 缺省null
	 * 
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @return
	 */
	public static String getString( String prop_file, String key)
	{
		return getString(prop_file, key, null);
	}

	/**
	 * 得到属性值(字符输出)
	 * 
	 * @param prop_file 属性文件名
	 * @param key 属性关键字
	 * @param dft 缺省值
	 * @return
	 */
	public static String getString( String prop_file, String key, String dft )
	{
		String str = null;

		// Names without ".properties" or ".ini" get ".properties" appended, so "db" becomes
		// "db.properties". Doing this before the cache lookup makes "db" and "db.properties" share
		// one entry.
		if (!prop_file.endsWith(".properties")
				&& !prop_file.endsWith(".ini")) // 默认为"properties"型配置文件
		{
			prop_file += ".properties";
		}

		_PropCache prop = PropertiesUtil.propCache.get(prop_file);
		if (prop == null)
		{ // cache未命中
			try {
				prop = new _PropCache(prop_file);  //产生cache
			}
			catch (IOException e) {
				// A missing file returns dft without logging and is not cached. It is retried on
				// every call and picked up once it exists.
				if (!(e instanceof FileNotFoundException)) // 属性文件不存在不计为错误
				{
					log.info(e);
				}
				return dft; // 找不到属性, 则返回缺省值.
			}
			PropertiesUtil.propCache.put(prop_file, prop); // 写入cache
		}
		// 得到值, 清除前后空格.
		str = prop.getProperty(key, dft);
		// Whitespace is trimmed from both stored values and dft.
		if (str != null)
			str = str.trim();
		return str;
	}

	public static void setString( String prop_file, String key, String value )
	throws IOException {
		if (!prop_file.endsWith(".properties")
				&& !prop_file.endsWith(".ini"))
		{
			prop_file += ".properties"; //默认为"properties"型配置文件
		}
		final File file = new File(prop_file);
		Properties prop = new Properties(); //初始化
		try	{
			FileInputStream fis = new FileInputStream(file); //装载
			prop.load(fis);
			fis.close();
		}
		catch (FileNotFoundException e) { // 文件不存在则新建
		}
		// The whole file is rewritten from the loaded Properties, so comments and key order in the
		// original are not kept.
		FileOutputStream fos = new FileOutputStream(file);
		prop.put(key, value);  //更新key的值
		prop.store(fos, null);  //保存
		fos.close();
		// The cached copy is reloaded directly. This way, readers see the new value even if the
		// file's modification time looks unchanged.
		_PropCache _prop = PropertiesUtil.propCache.get(prop_file);  //已缓存则重新装载
		if (_prop != null){
			_prop.reload();
		}
	}

	/**
	 * 属性文件Cache
	 */
	private static class _PropCache {

		/**
		 * 属性文件绝对路径
		 */
		private String filename;

		/**
		 * 上次装载时间
		 */
		private long lastLoad;

		/**
		 * property实例
		 */
		private volatile Properties prop;

		/**
		 * 构造, 初始装载属性文件
		 * @param prop_file 属性文件名. 当文件不存在抛java.io.FileNotFoundException异常
		 * @throws IOException 装载异常
		 */
		public _PropCache( String prop_file )
		throws IOException {
			final File file = new File(prop_file);
			this.prop = new Properties(); // 装载属性
			try (FileInputStream fis = new FileInputStream(file)) {
				this.prop.load(fis);
			}
			// The absolute path and modification time from this load are used by every later
			// freshness check.
			this.filename = file.getAbsolutePath();
			this.lastLoad = file.lastModified();
		}

		/**
		 * 取得属性值
		 * 
		 * @param key 关键字
		 * @param dft 不命中的缺省值
		 * @return
		 */
		public String getProperty( String key, String dft )
		{
			File file = new File(this.filename);
			// Every lookup compares modification times, so edits to the file show up on the next
			// read.
			if (this.lastLoad < file.lastModified()){ // 属性配置文件有修改
				reload();
			}
			return this.prop.getProperty(key, dft);
		}

		/**
		 * 重装载属性文件
		 */
		public void reload()
		{
			File file = new File(this.filename);
			try	{
				// 装载成功后才替换原有属性
				Properties prop = new Properties();
				try (FileInputStream fis = new FileInputStream(file)) {
					prop.load(fis);
				}
				// The shared Properties object is replaced only after the new load succeeds, in one
				// step, so a reader sees either the old values or the new ones. On failure the old
				// values and lastLoad stay, so the reload is retried on the next read.
				this.prop = prop;
				this.lastLoad = file.lastModified();
			}
			catch (IOException e){
				log.warn(e);
			}

			// This message is logged even when the reload failed.
			log.all(this.filename, " reloaded.");
		}
	}
}
