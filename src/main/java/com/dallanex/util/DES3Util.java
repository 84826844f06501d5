/*
 * Hex-text DES and triple-DES helpers over GBK strings. The 3DES pair uses DESede/ECB/NoPadding
 * around a custom frame: padding builds it and unpadding reads it back. The single-DES pair uses
 * DES/ECB/PKCS5Padding. Every route goes through cipher, which makes the key from raw key bytes.
 * Every route also shares the hex converters: output is upper-case, and input may be either case.
 */
package com.dallanex.util;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DES3Util {

    /**
     * Marker written into the first four bytes of every padded 3DES frame. unpadding accepts a
     * decrypted buffer only when it finds this marker there.
     */
    private static final int DES_SAND = 0x12345678;

    /**
     * Lower-case lookup table for byte2HexString, whose result is upper-cased afterwards.
     */
    private final static String digits = "0123456789abcdef";

    /**
     * 3des加密
     * 
     * @param info
     *            加密信息
     * @param desKey
     *            密钥
     * @return String 加密字符串
     * @throws Exception
     */
    public static String encrypt3DES(String info, String desKey) throws Exception {
        // Null or empty input returns "" before the key is used, so no ciphertext is ever produced
        // for it.
        if (info == null || "".equals(info)) {
            return "";
        }
        try {
            // The key bytes come from the platform default charset. They must form a valid DESede
            // key, or cipher initialisation throws.
            byte[] bDesKey = desKey.getBytes();
            // The plaintext is encoded as GBK, so decrypt3DES must decode with the same charset.
            byte[] sndBuf = padding(info.getBytes("GBK"));
            // 3DES/ECB/NoPadding
            byte[] retBuf = cipher(sndBuf, bDesKey, Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding");
            return byte2HexString(retBuf);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 3des解密
     * 
     * @param info
     *            加密信息
     * @param desKey
     *            密钥
     * @return String 解密字符串
     * @throws Exception
     */
    public static String decrypt3DES(String info, String desKey) throws Exception {
        if (info == null || "".equals(info)) {
            return "";
        }
        try {
            byte[] bDesKey = desKey.getBytes();
            // 3DES/ECB/NoPadding
            byte[] retBuf = cipher(hexStr2Byte(info), bDesKey, Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding");
            // If the decrypted frame lacks the marker, unpadding returns null and this String
            // constructor throws NullPointerException.
            return new String(DES3Util.unpadding(retBuf), "GBK");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 单DES加密方法
     * 
     * @param srcMsg
     *            明文
     * @param desKey
     *            密钥
     * @return 加密字符串，出错时为null
     */
    public static String encrypt(String srcMsg, String desKey) {
        // Unlike the other methods, failures here are printed and null is returned rather than
        // thrown. A null srcMsg also ends up as null this way.
        String desStr = null;
        try {
            byte[] srcByteGbk = srcMsg.getBytes("GBK");
            byte[] destMsg = encTDes(srcByteGbk, desKey.getBytes());
            desStr = byte2HexString(destMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desStr;
    }

    /**
     * 单DES解密方法
     * 
     * @param desStr
     *            加密信息
     * @param desKey
     *            密钥
     * @return String 解密字符串
     * @throws Exception
     */
    public static String decrypt(String desStr, String desKey) throws Exception {
        if (desStr == null || "".equals(desStr)) {
            return "";
        }
        try {
            byte[] bDesKey = desKey.getBytes();
            // The ciphertext must be hex of whole 8-byte blocks that ends in valid PKCS5 padding,
            // otherwise doFinal throws.
            byte[] retBuf = decTDes(hexStr2Byte(desStr), bDesKey);
            return new String(retBuf, "GBK");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Single DES in ECB mode with PKCS5 padding, so plaintext of any length is accepted.
     */
    public static byte[] encTDes(byte[] binfo, byte[] bDesKey) throws Exception {
        return cipher(binfo, bDesKey, Cipher.ENCRYPT_MODE, "DES/ECB/PKCS5Padding");
    }

    public static byte[] decTDes(byte[] binfo, byte[] bDesKey) throws Exception {
        return cipher(binfo, bDesKey, Cipher.DECRYPT_MODE, "DES/ECB/PKCS5Padding");
    }

    // 3DES/ECB/NoPadding 方式最后block不足8byte,用0来补,根据前8个字节还原算法
    private static byte[] padding(byte[] src) {
        // Frame layout: the marker, then the big-endian source length, then the data, then zeros
        // up to a multiple of 8. For example, 5 bytes gives mod 5 and nlen 13, so the frame is
        // 13+8-5 = 16 bytes. 16 bytes gives mod 0, so the frame is 24 bytes.
        int mod = src.length % 8;
        byte[] pad;
        if (mod == 0) {
            pad = new byte[8 + src.length];
        } else {
            int nlen = src.length + 8;
            pad = new byte[nlen + 8 - mod];

        }
        DES3Util.int2net(DES_SAND, pad, 0);
        DES3Util.int2net(src.length, pad, 4);
        System.arraycopy(src, 0, pad, 8, src.length);
        return pad;
    }

    // 根据padding数据的长度来还原,前8byte为固定算法
    private static byte[] unpadding(byte[] buf) {
        // A wrong key or corrupt data fails the marker check and returns null. Otherwise the
        // length stored at offset 4 must not exceed buf.length - 8, or arraycopy throws.
        int sand = DES3Util.net2int(buf, 0);
        if (sand != DES_SAND) {
            return null;
        } else {
            int len = DES3Util.net2int(buf, 4);
            byte[] unpad = new byte[len];
            System.arraycopy(buf, 8, unpad, 0, unpad.length);
            return unpad;
        }
    }

    /**
     * Writes i in big-endian order into four bytes starting at offset. net2int reverses it.
     */
    private static void int2net(int i, byte[] buf4, int offset) {
        buf4[offset + 0] = (byte) ((i >>> 24) & 0xFF);
        buf4[offset + 1] = (byte) ((i >>> 16) & 0xFF);
        buf4[offset + 2] = (byte) ((i >>> 8) & 0xFF);
        buf4[offset + 3] = (byte) (i & 0xFF);
    }

    private static int net2int(byte[] buf, int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending before the shift. For
        // example, byte -1 contributes 0xFF rather than 0xFFFFFFFF.
        int i = ((buf[offset + 0] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8)
                | ((buf[offset + 3] & 0xFF) << 0);
        return i;
    }

    public static byte[] cipher(byte[] info, byte[] bDesKey, int mode, String transformation) throws Exception {
        String[] algs = transformation.split("/");
        // The key algorithm is the part before the first slash, such as "DESede" from
        // "DESede/ECB/NoPadding", so the key always matches the transformation.
        SecretKey key = new SecretKeySpec(bDesKey, algs[0]);
        Cipher c = Cipher.getInstance(transformation);
        c.init(mode, key);
        return c.doFinal(info);
    }

    /**
     * Convert a byte array to a hex string.
     * 
     * @return the hex string representation of the byte array
     */
    private static String byte2HexString(byte[] data) {
        StringBuffer buf = new StringBuffer();

        // Each byte becomes two characters, high nibble first. For example, 0xAB gives v = 171,
        // which becomes "ab" and later "AB".
        for (int i = 0; i != data.length; i++) {
            int v = data[i] & 0xff;
            buf.append(digits.charAt(v >> 4));
            buf.append(digits.charAt(v & 0xf));
        }

        return buf.toString().toUpperCase();
    }

    public static byte[] hexStr2Byte(String hex) {
        // Each pair of characters becomes one byte, because i is advanced twice per loop. For
        // example, "FF" parses to 255 and is cast to byte -1. The input must have even length, or
        // charAt throws on the last pair.
        ByteBuffer bf = ByteBuffer.allocate(hex.length() / 2);
        byte b;
        for (int i = 0; i < hex.length(); i++) {
            String hexStr = hex.charAt(i) + "";
            hexStr += hex.charAt(++i);
            b = (byte) Integer.parseInt(hexStr, 16);
            bf.put(b);
        }
        return bf.array();
    }

    /**
     * 测试main方法
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            // Prints the hex ciphertext of a sample string and the decryption of a fixed hex value
            // under the same key. Any exception is printed.
            String str1 = DES3Util.encrypt3DES("汉字", "YOUR_24_BYTE_3DES_KEY___");
            String str2 = DES3Util.decrypt3DES("6E52CFC810A45C93ABEB7E70CD692842", "YOUR_24_BYTE_3DES_KEY___");
            System.out.println(str1);
            System.out.println(str2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
