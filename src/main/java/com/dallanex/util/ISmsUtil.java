package com.dallanex.util;

import java.io.IOException;

/**
 * Failures surface as IOException; the array form pairs numbers and contents by index.
 */
public interface ISmsUtil {
	/**
	 * 发送短信接口方法
	 * @param dstid 被寻呼的手机号
	 * @param msgcon 短信内容
	 * @throws IOException 
	 */
	public void sendSms(String dstid, String msgcon)throws IOException;
	
	/**
	 * 发送短信接口方法
	 * @param dstids 被寻呼的手机号列表
	 * @param msgcons 每条短信对应的短信内容列表
	 * @throws IOException
	 */
	public void sendSms(String[] dstids, String[] msgcons)throws IOException;
}
