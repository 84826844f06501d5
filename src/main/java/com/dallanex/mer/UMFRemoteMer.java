/*
 * Static facade that reads an incoming merchant-side servlet request through UMFUtil. The front
 * variant gives the message as a string map; the back variant parses it into the given class.
 */
package com.dallanex.mer;

import com.dallanex.dto.UMFResponse;
import com.dallanex.util.UMFUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * @discription 远程商户处理的接口对外暴露
 */
public class UMFRemoteMer {
    /**
     * get请求商户参数获取
     */
    public static UMFResponse.Message<Map<String, String>> getFrontReqMessage(HttpServletRequest request)
            throws Exception {
        return UMFUtil.getFrontReqMessage(request);
    }

    /**
     * post 商户信息获取
     */
    public static <V> UMFResponse.Message<V> getBackReqMessage(HttpServletRequest request, Class<V> tclass)
            throws Exception {
        return UMFUtil.getBackReqMessage(request, tclass);
    }

}
