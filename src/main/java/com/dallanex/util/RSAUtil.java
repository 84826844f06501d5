/*
 * sign loads the merchant's private key through RSACertFactory on every call and returns a Base64
 * signature. verifySign checks a signature against a supplied key or against the platform key.
 * Both hash the UTF-8 bytes, so signer and verifier must use exactly the same text, for example
 * the output of UMFHttpClient.getPlain.
 */
package com.dallanex.util;

import com.dallanex.factory.RSACertFactory;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * SHA256withRSA signatures over UTF-8 text, in Base64.
 */
public class RSAUtil {
    private static final String ALGORITHM = "SHA256withRSA";

    /**
     * Signs with the merchant's private key.
     */
    public static String sign(String data, String merId) throws Exception {
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(RSACertFactory.getPk(merId));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encode(signature.sign());
    }

    /**
     * @param key null for the platform's public key
     * @return false also for a signature that is not Base64 or not of the key's size
     */
    public static boolean verifySign(String data, String sign, PublicKey key) throws Exception {
        Signature signature = Signature.getInstance(ALGORITHM);
        // When no key is supplied, the platform key is read from its file again on each
        // verification.
        signature.initVerify(key == null ? RSACertFactory.getUmfPublicKey() : key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        try {
            return signature.verify(Base64.decode(sign));
        } catch (SignatureException | IllegalArgumentException e) {
            return false;
        }
    }
}
