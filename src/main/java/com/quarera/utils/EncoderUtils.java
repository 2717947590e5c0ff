/*
 * Turns text into an MD5 hex digest, bytes into gzip or single-line base64, and bytes through AES
 * in both directions. getEncoder builds an Encoder from AppConfig.CIPHER_KEY, and its encrypt and
 * decrypt each create and initialise a fresh cipher.
 */
package com.quarera.utils;

import android.util.Base64;

import com.quarera.lalala.device.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests, compression, base64 and the account calls' cipher (AES with the key of AppConfig).
 */
public class EncoderUtils {
    private static final String HEX = "0123456789abcdef";

    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, high half first; the & 0xf drops
                // sign extension, so byte -1 gives 15 and 15, or "ff".
                sb.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide MD5, so this is not expected; it is rethrown
            // unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encryptGZIP(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing writes the gzip trailer; reading the bytes before it would give truncated
        // output.
        gzip.close();
        return out.toByteArray();
    }

    public static String encryptBASE64(byte[] data) {
        // NO_WRAP keeps the base64 on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static Encoder getEncoder() {
        return new Encoder(AppConfig.CIPHER_KEY);
    }

    /** AES/ECB/PKCS5Padding under a 128-bit key; the server replacement decrypts with the same. */
    public static class Encoder {
        private final SecretKeySpec key;

        public Encoder(String key) {
            // AES takes only 16, 24 or 32 key bytes; any other UTF-8 length fails at cipher.init.
            this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        }

        public byte[] encrypt(byte[] data) throws GeneralSecurityException {
            return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
        }

        public byte[] decrypt(byte[] data) throws GeneralSecurityException {
            return cipher(Cipher.DECRYPT_MODE).doFinal(data);
        }

        private Cipher cipher(int mode) throws GeneralSecurityException {
            // A new Cipher for each call keeps no state between calls.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher;
        }
    }
}
