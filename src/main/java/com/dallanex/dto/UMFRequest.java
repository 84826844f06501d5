/*
 * Generic request DTO that adds a typed message body to the inherited heads map. The constructors
 * set heads and message together, or the setters fill them in later.
 */
package com.dallanex.dto;

import java.util.Map;

/**
 * * 请求参数Dto类
 */
public class UMFRequest<T> extends UMF {

    public static final String REQUEST = "umf$request";

    public static final String MESSAGE = "message";

    /**
     * 消息体
     */
    private T message;

    public T getMessage() {
        return message;
    }

    public void setMessage(T message) {
        this.message = message;
    }

    public UMFRequest() {
        super();
    }

    public UMFRequest(Map<String, String> heads) {
        super(heads);
    }

    public UMFRequest(Map<String, String> heads, T message) {
        super(heads);
        this.message = message;
    }

    /**
     * Prints the message first under the label "body", then heads. It relies on the message type's
     * own toString, and prints "null" for unset parts.
     */
    public String toString() {
        return new StringBuilder("UMFRequest [body=").append(message).append(", heads=").append(heads)
                .append("]").toString();
    }

}
