/*
 * Turns PEM key files into RSA key objects. ProFileUtil.getFileByte yields a file's bytes for a
 * property key, and pem strips the armour and Base64-decodes the rest. KeyFactory then parses the
 * DER bytes as X.509 for the platform key or as PKCS#8 for a merchant key. Each call reads and
 * parses the file again, and nothing is cached.
 */
package com.dallanex.factory;

import com.dallanex.util.Base64;
import com.dallanex.util.ProFileUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys from the PEM files that SignVerProp.properties names: the platform's public key under
 * "umf_public_key", each merchant's PKCS#8 private key under its merId.
 */
public class RSACertFactory {
    private static final String UMF_PUBLIC_KEY = "umf_public_key";

    public static PublicKey getUmfPublicKey() throws Exception {
        byte[] der = pem(ProFileUtil.getFileByte(UMF_PUBLIC_KEY));
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public static PrivateKey getPk(String merId) throws Exception {
        byte[] der = pem(ProFileUtil.getFileByte(merId));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * The key's bytes from PEM text; the zero bytes that fill the rest of the buffer are dropped.
     */
    private static byte[] pem(byte[] buf) {
        String text = new String(buf, StandardCharsets.US_ASCII);
        // With no zero byte present, the whole buffer is taken as text.
        int end = text.indexOf('\0');
        if (end >= 0) {
            text = text.substring(0, end);
        }
        // The pattern removes markers made of upper-case words between five dashes on each side,
        // and the MIME decoder then skips the line breaks that remain.
        return Base64.decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }
}
