/*
 * Signs bytes with MD5withRSA using a private key and returns the signature as Base64 text bytes,
 * the form SignProvider.verify expects.
 */
package com.dallanex.license;

import com.dallanex.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 签名器
 * 
 */
public class Signaturer {
	/**
	 * 对待签名的文本进行签名
	 * @return 签名后数据字节数组
	 * @throws Exception 非法签名器或私钥
	 */
	public static byte[] sign(PrivateKey priKey, byte[] plainText) throws Exception {
		Signature signet = Signature.getInstance("MD5withRSA", new BouncyCastleProvider());
		signet.initSign(priKey);
		signet.update(plainText);
		
		// Base64 lets the signature be stored as XML text.
		return Base64.encode( signet.sign() ).getBytes();
	}
}
