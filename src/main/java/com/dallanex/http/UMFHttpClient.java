/*
 * The public post and get overloads all lead into private versions that take a charset. The
 * ConfigContext form takes the url, merchant id and charset from the context, and the plain form
 * uses UTF-8. The private versions build the request, sign it when a merchant id is given and hand
 * it to execute. execute opens a fresh client for every call and closes it together with the
 * response. getPlain defines the exact text that a GET signature covers, so the receiver can
 * rebuild the same string from the parameters it gets.
 */
package com.dallanex.http;

import com.dallanex.dto.UMF;
import com.dallanex.mer.ConfigContext;
import com.dallanex.util.RSAUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Requests to the payment platform. With a merchant id, a POST carries the Signature of its JSON
 * body as a header, a GET the Signature of getPlain(params) as a parameter; with none it goes
 * unsigned. Each call returns statusCode (Integer), data (the body, or for a 302 the Location)
 * and header (Header[]), or nothing when the platform cannot be connected to. Redirects are not
 * followed.
 */
public class UMFHttpClient {

    public static Map<String, Object> post(ConfigContext apicontext, Object req) throws Exception {
        return post(apicontext.getUrl(), req, apicontext.getMerId(), apicontext.getCharset());
    }

    public static Map<String, Object> post(String url, Object req, String merId) throws Exception {
        return post(url, req, merId, "UTF-8");
    }

    private static Map<String, Object> post(String url, Object req, String merId, String charset) throws Exception {
        // The JSON is built once and serves both as the body and as the signed text, so the
        // signature covers the same text the body carries.
        String json = new Gson().toJson(req);
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.create("application/json", charset)));
        if (merId != null) {
            post.setHeader(UMF.SIGN, RSAUtil.sign(json, merId));
        }
        return execute(post, charset);
    }

    public static Map<String, Object> get(ConfigContext apicontext, Map<String, String> params) throws Exception {
        return get(apicontext.getUrl(), apicontext.getMerId(), params, apicontext.getCharset());
    }

    public static Map<String, Object> get(String url, String merId, Map<String, String> params) throws Exception {
        return get(url, merId, params, "UTF-8");
    }

    private static Map<String, Object> get(String url, String merId, Map<String, String> params, String charset)
            throws Exception {
        // The charset decides how parameter values are percent-encoded in the query.
        URIBuilder builder = new URIBuilder(url).setCharset(Charset.forName(charset));
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addParameter(e.getKey(), e.getValue());
        }
        if (merId != null) {
            // The signature covers the sorted plain text, not the query in the order it was added;
            // for example, params {b=2, a=1} are signed as a=1&b=2.
            builder.addParameter(UMF.SIGN, RSAUtil.sign(getPlain(params), merId));
        }
        return execute(new HttpGet(builder.build()), charset);
    }

    /**
     * The signed text of a map of parameters: key=value sorted by key and joined by &amp;, the
     * Signature left out.
     */
    public static String getPlain(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by char value, so the caller's map order does not matter, and upper
        // case sorts before lower case: {b=2, A=1, a=3} gives A=1&a=3&b=2. Copying also leaves
        // params unchanged.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (UMF.SIGN.equals(e.getKey())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static Map<String, Object> execute(HttpUriRequest request, String charset) throws IOException {
        // With redirect handling off, a 302 stays the response, so its Location can be returned as
        // data instead of being followed.
        try (CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();
                CloseableHttpResponse response = client.execute(request)) {
            Map<String, Object> map = new HashMap<String, Object>();
            int status = response.getStatusLine().getStatusCode();
            map.put("statusCode", status);
            map.put("header", response.getAllHeaders());
            if (status == 302) {
                map.put("data", response.getFirstHeader("Location").getValue());
            } else if (response.getEntity() != null) {
                map.put("data", EntityUtils.toString(response.getEntity(), charset));
            }
            return map;
        } catch (HttpHostConnectException e) {
            return new HashMap<String, Object>();
        }
    }
}
