/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-1 and returns the digest as lowercase hex text,
 * logging the result. Both digest methods share the hex helper, and on any exception they log the
 * message and return null instead of throwing.
 */
package com.ixnetro.cassino.util;

import com.ixnetro.cassino.Logg;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class Encrypt {

    public static String md5(String input) {
        String md5 = null;

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // A null input throws NullPointerException here, which the catch turns into a logged
            // error and a null return.
            digest.update(input.getBytes(Charset.forName("UTF8")));
            md5 = byteArrayToHexString(digest.digest());
            Logg.i("cassino", "md5:" + md5);
        }
        catch (Exception e) {
            Logg.e("cassino", "Encrypt::md5 exception: " + e.getMessage());
        }

        return md5;
    }

    public static String sha1(String input) {
        String sha1 = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(input.getBytes(Charset.forName("UTF8")));
            sha1 = byteArrayToHexString(digest.digest());
            Logg.i("cassino", "sha1:" + sha1);
        }
        catch (Exception e) {
            Logg.e("cassino", "Encrypt::sha1 exception: " + e.getMessage());
        }

        return sha1;
    }

    private static String byteArrayToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            // convert to unsigned
            int i = b & 0xff;

            // Integer.toHexString drops leading zeros, so bytes below 16 get a '0' first; 0x0a
            // becomes "0a", keeping two characters per byte.
            if (i < 16) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(i));
        }

        return sb.toString();
    }
}
