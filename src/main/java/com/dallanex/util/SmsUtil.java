package com.dallanex.util;

import com.dallanex.v2.Link;
import com.dallanex.v2.mesg.sms.x16.InnerX16_MTReq;

import java.io.IOException;

/**
 * 向具体的手机发送短信的工具类
 */
public class SmsUtil {

	private static final Log4j log = new Log4j();

	private String ip = "10.10.1.71";
	private int port = 8901;

	public SmsUtil() {
		// The "sms.ip" and "sms.port" system properties override the defaults. A non-numeric port
		// throws NumberFormatException here.
		ip = System.getProperty("sms.ip", ip);
		port = Integer.parseInt(System.getProperty("sms.port", String.valueOf(port)));
	}

	public SmsUtil(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * 发送短信(透明短信)
	 *
	 * @param dstid 目标ID
	 * @param msgcon 短信内容
	 */
	public void sendSms(String dstid, String msgcon) throws IOException {
		// 封装INNER_MT
		final InnerX16_MTReq inner_mt = new InnerX16_MTReq();
		inner_mt.setDT(TimeUtil.date8()); // 提交日期
		inner_mt.setTM(TimeUtil.time6()); // 提交时间
		inner_mt.setTrace(Serial.next8()); // 流水号
		inner_mt.setMobile(dstid); // 目的手机号码
		// 判断内容为中文编码或者asc码
		if (SmsUtil.hasChineseChar(msgcon)) // 使用中文格式
			inner_mt.setMsgFmt("15");
		else
			inner_mt.setMsgFmt("0");
		// Text is encoded in GBK, the Chinese format that MsgFmt 15 names; ASCII reads the same in it.
		inner_mt.setMsgCon(Base64.encode(msgcon.getBytes("GBK"))); // 发送编码后信内容

		Link lnk = new Link(ip, port);
		try	{
			// 发送数据MT信息
			lnk.send(inner_mt);
			log.debug("request: ",inner_mt);
			//等待短信网关响应
			lnk.setTimeout(5);
			// The reply is read and logged only. Its content does not change the outcome of
			// sendSms.
			lnk.recv(16);  
			int avail = lnk.available();  
			byte[] body = lnk.recv(avail);  
			log.debug("response: ",new String(body));
		}
		finally{ //一定要释放
			// The link is closed whether sending succeeds or throws.
			lnk.close();
		}
	}

	/**
	 * 批量发送短信(透明短信)
	 *
	 * @param dstid 批量目标手机号码
	 * @param msgcon 批量短信内容
	 */
	public void sendSms(String[] dstid, String[] msgcon) throws IOException {
		// Both arrays must have equal length; a mismatch throws before any connection is made.
		if (dstid.length != msgcon.length)
			throw new IOException("手机号个数与短信内容个数不匹配");

		// One link carries every message in order. An exception stops the remaining sends, and
		// messages already sent stay sent.
		Link lnk = new Link(ip, port);
		try	{
			for (int i = 0; i < dstid.length; i++ ) {
				// 封装INNER_MT
				final InnerX16_MTReq inner_mt = new InnerX16_MTReq();
				inner_mt.setDT(TimeUtil.date8()); // 提交日期
				inner_mt.setTM(TimeUtil.time6()); // 提交时间
				inner_mt.setTrace(Serial.next8()); // 流水号
				inner_mt.setMobile(dstid[i]); // 目的手机号码
				// 判断内容为中文编码或者asc码
				if (SmsUtil.hasChineseChar(msgcon[i])) // 使用中文格式
					inner_mt.setMsgFmt("15");
				else
					inner_mt.setMsgFmt("0");
				inner_mt.setMsgCon(Base64.encode(msgcon[i].getBytes("GBK"))); // 发送编码后信内容
				// 发送数据MT信息
				lnk.send(inner_mt);
				log.debug("request: ",inner_mt);
				//等待短信网关响应
				lnk.setTimeout(5);
				lnk.recv(16);  
				int avail = lnk.available();  
				byte[] body = lnk.recv(avail);  
				log.debug("response: ",new String(body));
			}
		}
		finally	{
			lnk.close();
		}
	}

	/**
	 * 检测字符串中是否含有中文字符
	 * 
	 * @param str 字符串
	 * @return true:含有中文字符;false:不含中文字符
	 */
	 public static boolean hasChineseChar(String str) {
		// The default charset bytes are scanned in pairs. A byte with its high bit set consumes
		// the next byte as its partner. The result is true only when that partner also has its
		// high bit set, and a lone high byte at the end is ignored.
		byte[] bytes = str.getBytes();
		for (int i = 0; i < bytes.length;) {
			byte hByte = bytes[i++];									// 当前字节
			byte highBit = (byte) (hByte & (byte) 0x80);				// 取最高位
			if (highBit == (byte) 0x80)									// 最高位是1,标记是汉字半个字节
			{
				if (i >= bytes.length)
					break;												// 检测到最后1个字节为汉字半个字节则退出循环
				byte lByte = bytes[i++];								// 当前字节
				highBit = (byte) (lByte & (byte) 0x80);					// 取最高位
				if (highBit == (byte) 0x80) {
					return true;
				}
			}
		}

		return false;
    }
	 
	 public static void main(String[] args) throws IOException {
		// args[0] is the target number and args[1] is the message text.
		new SmsUtil().sendSms(args[0], args[1]);
	}

}
