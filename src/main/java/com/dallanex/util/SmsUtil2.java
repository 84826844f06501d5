/*
 * Sends text messages through an HTTP gateway, one PUT request per recipient number. The
 * constructor sets gateway host, port and expected number length from system properties first,
 * then environment variables, else keeps the field defaults. Both sendSms overloads end in
 * _sendSms, which builds the URL with composeUrl, logs each response line and rethrows I/O
 * failures after logging them.
 */
package com.dallanex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 发送短信专用类
 */
public class SmsUtil2 implements ISmsUtil {
	private static final Log4j log = new Log4j(SmsUtil2.class);
	
	/**
	 * _sendSms silently skips any number whose trimmed length differs from this value.
	 */
	private int mobileidLen = 11;
	private String ip = "10.10.1.71";
	private int port = 8081;
	
	public SmsUtil2() {
		if (System.getProperty("sms.http.ip") != null) {
			ip = System.getProperty("sms.http.ip");
		}
		else if (System.getenv("sms_http_ip") != null) {
			ip = System.getenv("sms_http_ip");
		}
		if (System.getProperty("sms.http.port") != null) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException, so
			// construction fails.
			port = Integer.parseInt(System.getProperty("sms.http.port"));
		}
		else if (System.getenv("sms_http_port") != null) {
			port = Integer.parseInt(System.getenv("sms_http_port"));
		}
		if (System.getProperty("sms.mobileid.length") != null) {
			mobileidLen = Integer.parseInt(System.getProperty("sms.mobileid.length"));
		}
		else if (System.getenv("sms_mobileid_length") != null) {
			mobileidLen = Integer.parseInt(System.getenv("sms_mobileid_length"));
		}
	}
	
	/**
	 * 内部生成url
	 * @param ip 短信网关ip地址
	 * @param port 短信网关端口
	 * @param dstid 被寻呼的手机号
	 * @param msgcon 短信内容
	 * @return 生成的url字符串
	 * @throws UnsupportedEncodingException
	 */
	protected String composeUrl(String ip, int port, String dstid, String msgcon) throws UnsupportedEncodingException {
		// Only the message text is URL-encoded; ip, port and dstid go in as given, so "hi there"
		// becomes c=hi+there.
		String url_str = "http://" + ip + ":" + port + "/sms/mt2/txt/10658008/" + dstid + "/rpid.xml/?METHOD=PUT&rpt=true&c=" + URLEncoder.encode(msgcon, "UTF-8");
		return url_str;
	}
	
	/* (non-Javadoc)
	 * @see com.dallanex.util.ISmsUtil#sendSms(java.lang.String, java.lang.String)
	 */
	public void sendSms(String dstid, String msgcon)throws IOException {
		// One string can hold several numbers separated by semicolons, so "a;b" gives two
		// requests.
		String[] mids = dstid.split(";");
		for (String mid : mids) {
			_sendSms(mid, msgcon);
		}
	}
	private void _sendSms(String dstid, String msgcon)throws IOException {
		if (dstid != null && dstid.trim().length() == mobileidLen) {
			String req_url = composeUrl(ip, port, dstid.trim(), msgcon);
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(req_url);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(60 * 1000);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-Type", "text/xml"); //指定xml文件格式
				connection.connect();
				
				// Reading the input stream carries out the request; getInputStream throws
				// IOException on connection or error-status failures.
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				log.debug("request :" + req_url);
				String res_line;
				while ((res_line = reader.readLine()) != null) {
					log.debug("response: " + res_line);
				}
				
			}
			catch (IOException e) {
				log.error(new Object[]{"request to [", req_url, "] error: ", e});
				throw e;
			}
			finally {
				if (reader != null) {
					reader.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.dallanex.util.ISmsUtil#sendSms(java.lang.String[], java.lang.String[])
	 */
	public void sendSms(String[] dstids, String[] msgcons) throws IOException {
		// If msgcons is shorter than dstids, later numbers reuse the last message, so three
		// numbers with one message all receive that message; an empty msgcons throws
		// ArrayIndexOutOfBoundsException.
		String msgcon = msgcons[0];
		for (int i = 0; i < dstids.length; i++) {
			String dstid = dstids[i];
			if (msgcons.length > i) {
				msgcon = msgcons[i];
			}
			sendSms(dstid, msgcon);
		}
	}
	
	//main method for test
	public static void main(String[] args) throws IOException {
		// Takes the number string as the first argument and the message as the second.
		new SmsUtil2().sendSms(args[0], args[1]);
	}
}
