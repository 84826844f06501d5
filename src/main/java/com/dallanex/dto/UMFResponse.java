/*
 * Holds one parsed platform message as a generic holder: Meta carries the return code and return
 * message, data carries a payload of type V, and links is a list of string maps. Values are set
 * only through the constructors and read only through getters, and links has no getter.
 */
package com.dallanex.dto;

import java.util.List;
import java.util.Map;

/**
 * 响应Dto类. Message is the body of a platform response or request: meta, data and links.
 */
public class UMFResponse extends UMF {

    /**
     * A Message<V> type for a chosen V can be built with ParameterizedTypeImpl, and its owner type
     * is then UMFResponse.
     */
    public static class Message<V> {
        private Meta meta;

        private V data;

        private List<Map<String, String>> links;

        public Message(Meta meta, V data, List<Map<String, String>> links) {
            this.meta = meta;
            this.data = data;
            this.links = links;
        }

        public Meta getMeta() {
            return meta;
        }

        public V getData() {
            return data;
        }

        public static class Meta {
            private String ret_code;

            private String ret_msg;

            public Meta(String ret_code, String ret_msg) {
                this.ret_code = ret_code;
                this.ret_msg = ret_msg;
            }

            public String getRet_code() {
                return ret_code;
            }

            public String getRet_msg() {
                return ret_msg;
            }
        }
    }
}
