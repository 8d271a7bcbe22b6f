/*
 * Decrypts server data that may span several RSA blocks. It parses the base64 X.509 public key and
 * cuts the base64 ciphertext into modulus-sized chunks. Each chunk is decrypted on its own with
 * PKCS#1 padding removed, and the joined plaintext bytes are decoded as UTF-8.
 */
package com.android.bt.scale.common.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA工具：用公钥解密服务器以私钥加密的数据
 */
public class RsaUtils {

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 公钥分段解密
     *
     * @param data      base64编码的密文（每段为一个密钥长度的RSA块）
     * @param publicKey base64编码的X.509公钥
     * @return 明文（UTF-8）
     * @throws Exception 公钥或密文无效时抛出
     */
    public static String decryptByPublicKeyForSpilt(String data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        // The block size is the modulus length rounded up to whole bytes. For example, a 1024-bit
        // modulus gives (1024 + 7) / 8 = 128, so 256 ciphertext bytes are decrypted as two chunks
        // at offsets 0 and 128.
        int blockSize = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;

        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < encrypted.length; offset += blockSize) {
            int len = Math.min(blockSize, encrypted.length - offset);
            // doFinal returns the cipher to its initialized state, so the same instance can
            // decrypt each chunk in turn.
            out.write(cipher.doFinal(encrypted, offset, len));
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
