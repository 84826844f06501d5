/*
 * RSA helper. encrypt uses the public key from RSACertFactory and returns Base64 text. decrypt
 * looks up the merchant's private key by merId, Base64-decodes the input and returns UTF-8 text.
 * Both use the JCE provider's default transformation for "RSA".
 */
package com.dallanex.util;

import com.dallanex.factory.RSACertFactory;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class CipherUtil {

    public static String encrypt(String xml) throws Exception {
        Key publicKey = RSACertFactory.getUmfPublicKey();
        Cipher cp = Cipher.getInstance(KeyFactory.getInstance("RSA").getAlgorithm());
        cp.init(Cipher.ENCRYPT_MODE, publicKey);
        // Newline characters in the Base64 output are stripped, so the result is a single line of
        // text.
        String str = new String(Base64.encode(cp.doFinal((xml.getBytes("UTF-8"))))).replace("\n", "");
        return str;
    }

    public static String decrypt(String merId, String cipherText) throws Exception {
        PrivateKey pk = RSACertFactory.getPk(merId);
        byte[] cipherData = Base64.decode(cipherText.getBytes("UTF-8"));
        byte[] retData = decryptByPrivateKey(pk, cipherData);
        String str = new String(retData, "UTF-8");
        return str;
    }

    private static byte[] decryptByPrivateKey(PrivateKey pk, byte[] data) throws Exception {
        // The key is rebuilt from its PKCS#8 encoding through KeyFactory before use. This requires
        // getEncoded to return PKCS#8 bytes.
        byte[] keyBytes = pk.getEncoded();
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

}
