/*
 * Checks a Base64-encoded MD5withRSA signature over the given bytes with a public key, reversing
 * Signaturer.sign.
 */
package com.dallanex.license;

import com.dallanex.util.Base64;

import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 证书验证器
 * 
 */
public class SignProvider {
	private SignProvider() {};
	
	/**
	 * 验证待签名的文本是否合法
	 * @param signText 签名后的数据
	 * @return 是否合法
	 * @throws Exception 非法/无法校验的签名
	 */
	public static boolean verify(PublicKey pubKey, byte[] plainText, byte[] signText) throws Exception {
		// signText holds the Base64 text bytes and is decoded to the raw signature first.
		byte[] signed = Base64.decode(signText);
		Signature signatureChecker = Signature.getInstance("MD5withRSA", new BouncyCastleProvider());
		signatureChecker.initVerify( pubKey );
		signatureChecker.update( plainText );
		return signatureChecker.verify( signed );
	}
}
