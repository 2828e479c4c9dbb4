// Stand-in for Google Play services (common.util): hex encoding of bytes.
package com.google.android.gms.common.util;

public class Hex {
    public static String bytesToStringLowercase(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }
}
