package me.app;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the values SecurePrefs stores: Base64 of their UTF-8 bytes, and back.
 */
public class SecureBase {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    protected static String encode(String value) {
        return Base64.encodeToString(value.getBytes(UTF_8), Base64.NO_WRAP);
    }

    protected static String decode(String value) {
        return new String(Base64.decode(value, Base64.NO_WRAP), UTF_8);
    }
}
