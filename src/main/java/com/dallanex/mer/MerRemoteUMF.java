/*
 * Static entry points that pass each call, with its ConfigContext, straight to UMFUtil. get and
 * post send a request and return a UMFResponse.Message typed by the given class. redirectPost and
 * redirectGet write a redirect into the servlet response and return nothing. No state is kept
 * between calls, so every call must bring its own context and params.
 */
package com.dallanex.mer;

import com.dallanex.dto.UMFResponse;
import com.dallanex.util.UMFUtil;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * @discription： 1.post模拟向支付中心发送post请求。 <br>
 *                2.get模拟向支付中心发送get请求。 <br>
 *                3.redirectPost模拟向支付中心发送跳转post请求。 <br>
 *                4.redirectGet模拟向支付中心发送跳转get请求。
 */
public class MerRemoteUMF {
    /**
     * redirect post 跳转处理
     */
    public static void redirectPost(ConfigContext apiContext, Map<String, Object> params,
            HttpServletResponse response) throws Exception {
        // Unlike redirectGet, the parameters here may have any object values, not only strings.
        UMFUtil.redirectPost(apiContext, params, response);
    }

    /**
     * redirect get 跳转处理
     */
    public static void redirectGet(ConfigContext apiContext, Map<String, String> params,
            HttpServletResponse response) throws Exception {
        UMFUtil.redirectGet(apiContext, params, response);
    }

    /**
     * get 模拟get方式访问
     */
    public static <V> UMFResponse.Message<V> get(ConfigContext apiContext, Map<String, String> params,
            Class<V> tclass) throws Exception {
        return UMFUtil.get(apiContext, params, tclass);
    }

    /**
     * post 模拟post方式访问
     */
    public static <V> UMFResponse.Message<V> post(ConfigContext apiContext, Map<String, Object> params,
            Class<V> tclass) throws Exception {
        return UMFUtil.post(apiContext, params, tclass);
    }

}
