/*
 * Loads the bytes of a file whose path is looked up in a properties file on the classpath.
 * getFileByte reads the properties and takes the path stored under the given key. It tries that
 * path on the filesystem first and then as a classpath resource. It reads into a fixed 20 KB
 * buffer. A missing properties file, key or target file raises a RuntimeException.
 */
package com.dallanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取配置文件信息
 * 
 */
public class ProFileUtil {
    /**
     * 全局默认配置文件
     */
    private final static String fileName = "SignVerProp.properties";
    /**
     * logger
     */
    private final static Logger log = LoggerFactory.getLogger(ProFileUtil.class);

    /**
     * 取配置文件信息
     * 
     * @param pro
     *            在配置文件中的键值
     * @return 文件内容，固定20KB缓冲区
     * @throws IOException
     */
    public static byte[] getFileByte(String pro) throws IOException {
        byte[] buf = null;
        InputStream in = null;
        try {
            Properties prop = new Properties();
            in = ProFileUtil.class.getClassLoader().getResourceAsStream(fileName);

            if (in == null) {
                throw new RuntimeException("没有找到配置文件:" + fileName);
            }
            prop.load(in);
            // Closed early because in is reused for the target file; the finally block only closes
            // whichever stream is held last.
            in.close();

            String filepath = prop.getProperty(pro);
            log.info(String.format("平台证书名称[%s]", filepath));
            if (filepath == null) {
                throw new RuntimeException("没有找到配置信息" + pro);
            }
            // FileInputStream throws when the file is missing, so the catch falls back to the
            // classpath. That lookup yields null if the resource is absent too, which the check
            // below turns into an exception.
            try {
                in = new FileInputStream(new File(filepath));
            } catch (Exception x) {
                in = ProFileUtil.class.getClassLoader().getResourceAsStream(filepath);
            }
            if (in == null) {
                throw new RuntimeException("文件不存在" + filepath);
            } else {
                // The returned array is always 20 KB. A shorter file leaves trailing zero bytes, a
                // longer one is cut at 20 KB, and callers get no exact length.
                buf = new byte[20 * 1024];
                in.readNBytes(buf, 0, buf.length);
            }

        } finally {
            if (in != null) {
                in.close();
            }
        }

        return buf;
    }

}
