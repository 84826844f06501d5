package com.dallanex.util;

/**
 * These titled variants declare no checked exception, unlike sendSms.
 */
public interface ISmsUtilEE extends ISmsUtil {
	/**
	 * 通知短信：标题自动设置为“通知”
	 * @param dstid 被寻呼的手机号
	 * @param msgcon 短信内容
	 */
	public void notifySms(String dstid, String msgcon);
	
	/**
	 * 警告短信：标题自动设置为“警告”
	 * @param dstid 被寻呼的手机号
	 * @param msgcon 短信内容
	 */
	public void warnSms(String dstid, String msgcon);
	
	/**
	 * 警告短信：标题自动设置为“警告（需回复）”
	 * @param dstid 被寻呼的手机号
	 * @param msgcon 短信内容
	 */
	public void warnSmsWaitResponse(String dstid, String msgcon);
	
	/**
	 * 自定义短信标题
	 * @param prefix 指定短信标题字符串
	 */
	public void setPrefix(String prefix);
}
