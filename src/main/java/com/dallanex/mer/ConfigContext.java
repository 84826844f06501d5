/*
 * Holds the per-call settings passed to the request helpers: the target url, the merchant id and
 * the charset. The fields are public and are also exposed through getters and setters.
 */
package com.dallanex.mer;

/**
 * web 负责配置信息的调整
 * 
 */
public class ConfigContext {
    /**
     * url 访问的路由
     */
    public String url;

    /**
     * merId 商户id
     */
    public String merId;

    /**
     * charset 默认utf-8
     */
    public String charset;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * charset is always "UTF-8" after construction. Only setCharset can change it later.
     */
    public ConfigContext(String url, String merId) {
        this.url = url;
        this.merId = merId;
        this.charset = "UTF-8";
    }

}
