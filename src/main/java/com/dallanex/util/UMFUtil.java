/*
 * Wraps UMFHttpClient calls in helpers that check the HTTP status, verify an RSA signature from a
 * "Signature" header and parse the JSON body into a Message<V> through TypeResult. Each helper
 * reads the raw response map's "statusCode", "data" and "header" entries, and checkHttpCode runs
 * first so that an empty map fails before any cast. The redirect helpers require a 302 and treat
 * "data" as the target URL. Overloads taking a plain url string never read or verify a signature.
 * Two inbound helpers check callbacks: one reads a POST body, the other rebuilds the signed text
 * from GET parameters.
 */
package com.dallanex.util;

import com.dallanex.dto.UMFResponse.Message;
import com.dallanex.dto.UMFResponse.Message.Meta;
import com.dallanex.generic.TypeResult;
import com.dallanex.http.UMFHttpClient;
import com.dallanex.mer.ConfigContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UMFUtil {
	
	
    /**
     * The logger is the only static state; every helper is stateless and static.
     */
    private static final Logger log = LoggerFactory.getLogger(UMFUtil.class);
    
    /**
     * post请求方式调用接口，如果响应是302，直接跳转
     * <p>Function: redirectPost</p>
     * @param apicontext
     * @param reqMap
     * @param response
     * @throws Exception
     */
    public static void redirectPost(ConfigContext apicontext,Map<String,Object> reqMap,HttpServletResponse response) throws Exception{

    	// checkHttpCode throws unless the status is exactly 302, so a 200 reply stops the redirect
    	// instead of being followed.
    	Map<String, Object> resMap = UMFHttpClient.post(apicontext, reqMap);
    	checkHttpCode(resMap,302);
    	
    	// On a 302 the client puts the redirect target under "data"; it is cast to String and sent
    	// to the browser unchanged.
    	String url=(String)resMap.get("data");
    	response.sendRedirect(url);
    }
    
	/**
	 * Same 302 rule as redirectPost, but the URL is returned so the caller decides how to
	 * redirect.
	 */
	public static <R> String getRedirectUrlPost(ConfigContext apicontext,R req) throws Exception {
    	Map<String, Object> resMap = UMFHttpClient.post(apicontext,req);
    	checkHttpCode(resMap,302);
    	
    	String url=(String)resMap.get("data");
    	return url;
    }
	/**
	 * 调用get接口，如果响应为302，直接跳转
	 * <p>Function: redirectGet</p>
	 * @param apicontext
	 * @param reqMap
	 * @param response
	 * @throws Exception
	 */
	public static void redirectGet(ConfigContext apicontext,Map<String,String> reqMap,HttpServletResponse response) throws Exception{

    	// The GET variant takes Map<String,String>, while the POST variant takes
    	// Map<String,Object>.
    	Map<String, Object> resMap = UMFHttpClient.get(apicontext, reqMap);
    	checkHttpCode(resMap,302);
    	
    	String url=(String)resMap.get("data");
    	response.sendRedirect(url);
    }
    
    /**
     * get方式调用请求，Map参数
     * @param apicontext
     * @param reqMap
     * @return
     * @throws Exception
     */
    public static <V> Message<V> get(ConfigContext apicontext,Map<String,String> reqMap,Class<V> clazz) throws Exception{
    	Map<String, Object> resMap = UMFHttpClient.get(apicontext, reqMap);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	
    	// A null or empty body returns null before headers are read, so callers must handle a null
    	// Message.
    	if(data==null || "".equals(data)) return null;
    	
    	// The loop keeps the value of the last header whose name equals "Signature" exactly,
    	// case-sensitive; with no such header, sign stays the empty string.
    	Header[] headers = (Header[]) resMap.get("header");
    	String sign="";
    	for(Header header:headers){
    		if(header.getName().equals("Signature"))
    			sign=header.getValue();
    	}
    	log.info(String.format("响应报文[%s][sign=%s]", data,sign));
    	// Verification runs on the raw body text before parsing, so a mismatch throws before any
    	// object is built.
    	if(!RSAUtil.verifySign(data, sign, null))
    		throw new Exception("商户验签失败");  
    	// The trailing {} creates an anonymous subclass, which records Message<V> in its generic
    	// superclass; V itself is erased, so clazz is also passed.
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> result=typeResult.getResult(data, clazz);
    	
    	return result;
    	
    }
    
    /**
     * get方式调用请求，对象参数
     * <p>Function: get</p>
     * @param apicontext
     * @param req
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <R, V> Message<V> get(ConfigContext apicontext,R req,Class<V> clazz) throws Exception{
    	// BeanUtil turns the request object into a string map; from here on, the flow matches the
    	// Map overload.
    	Map<String,String> reqMap=BeanUtil.obj2Map(req);
    	
    	Map<String, Object> resMap = UMFHttpClient.get(apicontext, reqMap);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	
    	if(data==null || "".equals(data)) return null;
    	
    	Header[] headers = (Header[]) resMap.get("header");
    	String sign="";
    	for(Header header:headers){
    		if(header.getName().equals("Signature"))
    			sign=header.getValue();
    	}
    	log.info(String.format("响应报文[%s][sign=%s]", data,sign));
    	if(!RSAUtil.verifySign(data, sign, null))
    		throw new Exception("商户验签失败");  
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> result=typeResult.getResult(data, clazz);
    	
    	return result;
    }
    
    /**
     * 提交post请求，map参数
     * <p>Function: post</p>
     * @param apicontext
     * @param reqMap
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <V> Message<V> post(ConfigContext apicontext,Map<String,Object> reqMap,Class<V> clazz) throws Exception{
    	Map<String, Object> resMap = UMFHttpClient.post(apicontext, reqMap);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	// Unlike the GET overloads, POST logs the body before the empty check, so empty replies
    	// are logged too.
    	log.info(String.format("响应报文[%s]", data));
    	if(data==null || "".equals(data)) return null;
    	
    	Header[] headers = (Header[]) resMap.get("header");
    	String sign="";
    	for(Header header:headers){
    		if(header.getName().equals("Signature"))
    			sign=header.getValue();
    	}
    	if(!RSAUtil.verifySign(data, sign, null))
    		throw new Exception("商户验签失败");  
    	
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> result=typeResult.getResult(data, clazz);
    	
    	return result;
    }
    
    /**
     * 提交post请求，对象参数
     * <p>Function: post</p>
     * @param apicontext
     * @param req
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <R, V> Message<V> post(ConfigContext apicontext,R req,Class<V> clazz) throws Exception{
    	// The request object goes to UMFHttpClient.post as is, with no BeanUtil conversion here.
    	Map<String, Object> resMap = UMFHttpClient.post(apicontext,req);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	log.info(String.format("响应报文[%s]", data));
    	if(data==null || "".equals(data)) return null;
    	
    	Header[] headers = (Header[]) resMap.get("header");
    	String sign="";
    	for(Header header:headers){
    		if(header.getName().equals("Signature"))
    			sign=header.getValue();
    	}
    	if(!RSAUtil.verifySign(data, sign, null))
    		throw new Exception("商户验签失败");  
    	
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> result=typeResult.getResult(data, clazz);
    	
    	return result;
    }
    
    /**
     * 提交post请求，对象参数，不验签
     * @param url
     * @param req
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <R, V> Message<V> post(String url,R req,Class<V> clazz) throws Exception{
    	// This overload has a null third argument and no header step, so the parsed Message is
    	// returned without signature verification.
    	Map<String, Object> resMap = UMFHttpClient.post(url,req,null);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	log.info(String.format("响应报文[%s]", data));
    	if(data==null || "".equals(data)) return null;
    	
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> result=typeResult.getResult(data, clazz);
    	
    	return result;
    }
    
    /**
     * 原文方式提交请求
     * @param url
     * @param req
     * @return
     * @throws Exception
     */
    public static <R> String post(String url,R req) throws Exception{
    	// Returns the raw body text with no signature check or parsing; an empty body still comes
    	// back as null.
    	Map<String, Object> resMap = UMFHttpClient.post(url,req,null);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	log.info(String.format("响应报文[%s]", data));
    	if(data==null || "".equals(data)) return null;
    	return data;
    }
    /**
     * get方式调用接口，Map参数，不验签
     * @param url
     * @param reqMap
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <V> Message<V> get(String url,Map<String,String> reqMap,Class<V> clazz) throws Exception{
    	// The argument order here is url, null, map, which differs from post(url, req, null).
    	Map<String, Object> resMap = UMFHttpClient.get(url, null,reqMap);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	log.info(String.format("响应报文[%s]", data));
    	if(data==null || "".equals(data)) return null;
    	
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> result=typeResult.getResult(data, clazz);
    	
    	return result;
    }
	
    /**
     * get方式调用请求，对象参数
     * <p>Function: get</p>
     * @param url
     * @param req
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <R, V> Message<V> get(String url,R req,Class<V> clazz) throws Exception{
    	// This is the object-parameter form of the unverified GET. It converts through BeanUtil
    	// and then follows the same steps as the Map version.
    	Map<String,String> reqMap=BeanUtil.obj2Map(req);
    	Map<String, Object> resMap = UMFHttpClient.get(url, null,reqMap);
    	checkHttpCode(resMap,200);
    	String data=(String)resMap.get("data");
    	log.info(String.format("响应报文[%s]", data));
    	if(data==null || "".equals(data)) return null;
    	
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> result=typeResult.getResult(data, clazz);
    	
    	return result;
    }
	
	
    
    /**
     * The status is unboxed from the "statusCode" entry. For example, expecting 200 and getting
     * 302 throws "HttpClient,error status code :302". A null or empty map is reported as a refused
     * connection.
     */
    private static void checkHttpCode(Map<String, Object> resMap,int httpCode)  {
        if (resMap == null || resMap.size() == 0) {
            throw new RuntimeException("Connection refused: connect");
        } 
        int statusCode=(Integer)resMap.get("statusCode");
        if(statusCode!=httpCode) throw new RuntimeException("HttpClient,error status code :"+statusCode);
    }
    
    /**
     * 解析服务器参数，并且验证签名
     * request post请求
     * <p>Title: getBackReqMessage</p>
     * @param request
     * @param clazz
     * @return
     * @throws Exception
     */
    public static <V> Message<V> getBackReqMessage(HttpServletRequest request,Class<V> clazz) throws Exception{
    	// The body is read fully, with lines joined and no separators, before the prefix is cut.
    	String json = readJSONString(request); 
    	// The signature comes from the request header, not from the body.
    	String sign=request.getHeader("Signature");
    	String str="version=4.0&";
    	// The cut uses only the prefix length, 12 characters, without checking the content. For
    	// example, "version=4.0&{...}" becomes "{...}", and a body shorter than 12 characters
    	// throws StringIndexOutOfBoundsException.
    	json=json.substring(str.length(),json.length());
    	log.info(String.format("请求报文[%s]", json));
    	
    	// The signature is checked against the text after the prefix only, and failure throws
    	// unchecked.
    	if(!RSAUtil.verifySign(json, sign, null))
    		throw new RuntimeException("Verify UMF signature failure");
    	
    	TypeResult<Message<V>> typeResult=new TypeResult<Message<V>>(){};
    	Message<V> message=typeResult.getResult(json, clazz);
    	
    	return message;
    }
    
    /**
     * 解析前台参数，并且验证签名
     * request为get请求
     * <p>Title: getFrontReqMessage</p>
     * @param request
     * @return
     * @throws Exception
     */
    public static Message<Map<String,String>> getFrontReqMessage(HttpServletRequest request) throws Exception{
    	// Only GET is accepted, compared case-insensitively; any other method throws before
    	// parameters are read.
    	if(!"get".equalsIgnoreCase(request.getMethod())) throw new RuntimeException("request method error:"+request.getMethod());
    	
    	Map<String,String> reqMap=new HashMap<String, String>();
    	Enumeration<String> enumeration = request.getParameterNames();
    	while(enumeration.hasMoreElements()){
    		String fieldName=enumeration.nextElement();
    		String value=null;
    		try{
    			// Each value is URL-decoded as UTF-8. An encoding failure is rethrown unchecked,
    			// naming the field.
    			value = URLDecoder.decode( request.getParameter(fieldName), "UTF-8"); 
    		}catch(UnsupportedEncodingException e){
    			throw new RuntimeException(String.format("field: %s decode error", fieldName));
    		}
    		// Signature, ret_code and ret_msg are all still in reqMap at this point.
    		reqMap.put(fieldName, value);
    	}
    	String key="Signature";
    	
    	String sign="";
    	
    	try{
    		sign = URLDecoder.decode( request.getParameter("Signature"), "UTF-8");
    	}catch(UnsupportedEncodingException e){
			throw new RuntimeException(String.format("field: %s decode error", key));
		}
    	
    	// The signed plaintext is built from the full parameter map, Signature included. Removals
    	// happen only after verification, so they do not change what is checked.
    	String plain=UMFHttpClient.getPlain(reqMap);
    	log.info(String.format("请求报文[%s]", plain));
    	if(!RSAUtil.verifySign(plain, sign, null))
    		throw new RuntimeException("Verify UMF signature failure");
    	
    	// After verification, Signature, ret_code and ret_msg are removed, leaving only business
    	// fields as the data map. ret_code and ret_msg move into Meta and are null when absent.
    	reqMap.remove("Signature");
    	String ret_code =reqMap.get("ret_code");
    	reqMap.remove("ret_code");
    	String ret_msg =reqMap.get("ret_msg");
    	reqMap.remove("ret_msg");
    	
    	Message<Map<String,String>> message=new Message<Map<String,String>>
    		(new Meta(ret_code, ret_msg),reqMap,null);

    	return message;
    }
    /**
     * readLine strips line breaks, so a multi-line body is joined without separators. A read
     * error is thrown, unchecked.
     */
    private static String readJSONString(HttpServletRequest request) {
    	// This only reads the body; readLine drops line breaks, so a multi-line body is joined
    	// directly.
    	StringBuilder json = new StringBuilder();
    	String line = null;
    	BufferedReader reader = null;
    	try {
    		reader = request.getReader();
    		while ((line = reader.readLine()) != null) {
    			json.append(line);
    		}
    		// The reader is closed here and again in finally. The second close covers the
    		// exception path, and its own errors are ignored.
    		reader.close();
    	} catch (IOException e) {
    		throw new UncheckedIOException(e);
    	} finally {
	    	try {
	    		if (reader != null)
		    		reader.close();
	    	} catch (IOException e) {
	    	}
    	}
    	
    	return json.toString();
    }
    
}
