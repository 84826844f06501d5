/*
 * Base DTO that carries a map of header strings, along with shared string keys for heads, the
 * signature, the HTTP method names and the merchant id and code entries.
 */
package com.dallanex.dto;

import java.util.Map;

/**
 * Dto基类，包含消息头
 */
public class UMF {

    public static final String HEADS = "heads";
    
    public static final String SIGN = "Signature";
    
    public static final String POST = "post";
    
    public static final String GET = "get";

    public static final String MERID = "umf$merid";

    public static final String UMFCODE = "umf$code";

    /**
     * 头
     */
    protected Map<String, String> heads;

    public Map<String, String> getHeads() {
        return heads;
    }

    public void setHeads(Map<String, String> heads) {
        this.heads = heads;
    }

    public String toString() {
        return new StringBuilder("UMF [heads=").append(heads).append("]").toString();
    }

    /**
     * The map is kept by reference, so later changes the caller makes to it show through getHeads.
     * The no-argument constructor leaves heads null, which toString prints as "null".
     */
    public UMF(Map<String, String> heads) {
        this.heads = heads;
    }

    public UMF() {
    }
}
