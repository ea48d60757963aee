/*
 * Turns a key into a hex file name of fixed length.
 */
package com.calnelin.peipei.tools;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A file name from a key: the key's MD5 in hex.
 */
public class FileNameGenerator {
    public static String generate(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // "%032x" pads with leading zeros, because BigInteger drops them, so the name is
            // always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the name falls back to the key's decimal hash code, which can be
            // negative and can be the same for different keys.
            return String.valueOf(key.hashCode());
        }
    }
}
