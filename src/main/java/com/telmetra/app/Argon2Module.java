/*
 * Exposes Argon2id hashing to JavaScript. The hex salt is decoded to bytes, the password is
 * encoded as UTF-8 and both go to Argon2Kt with the caller's cost settings. The raw hash is then
 * hex-encoded back to a string. Each call starts its own thread, so concurrent calls run in
 * parallel.
 */
package com.telmetra.app;

import kotlin.text.Charsets;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.velsazo.argon2kt.Argon2Kt;
import com.velsazo.argon2kt.Argon2Mode;

/**
 * Argon2id key derivation; resolves with the raw hash as lowercase hex.
 */
public final class Argon2Module extends ReactContextBaseJavaModule {

    public Argon2Module(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Argon2";
    }

    @ReactMethod
    public void deriveKey(
            String password,
            String saltHex,
            int opsLimit,
            int memLimitKiB,
            int parallelism,
            int version,
            Promise promise) {
        // Derivation runs on its own thread; the promise is settled from there.
        new Thread(() -> {
            try {
                // Bad salt hex throws IllegalArgumentException, and a null password or salt throws
                // NullPointerException. Both land in the catch below, so the promise is rejected
                // rather than left pending.
                byte[] salt = hexToBytes(saltHex);
                Argon2Kt hasher = new Argon2Kt();
                promise.resolve(bytesToHex(hasher.hash(
                        Argon2Mode.ARGON2_ID,
                        password.getBytes(Charsets.UTF_8),
                        salt,
                        opsLimit,
                        memLimitKiB,
                        parallelism,
                        version).rawHashAsByteArray()));
            } catch (Throwable e) {
                // Catching Throwable also covers errors such as OutOfMemoryError from a large
                // memLimitKiB. The caller still receives argon2_failed.
                promise.reject("argon2_failed", "Argon2id derivation failed", e);
            }
        }).start();
    }

    /**
     * Turns each pair of hex digits, upper or lower case, into one byte. An empty string yields an
     * empty array.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("odd-length hex");
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid hex");
            }
            // Worked example: "a1" gives hi 10 and lo 1, and (10 << 4) | 1 = 161, which is stored
            // as the signed byte -95.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private String bytesToHex(byte[] bytes) {
        final String hexChars = "0123456789abcdef";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF undoes sign extension, so byte -95 becomes 161. 161 >> 4 = 10
            // gives 'a', and 161 & 0x0F = 1 gives '1'.
            int v = b & 0xFF;
            sb.append(hexChars.charAt(v >> 4));
            sb.append(hexChars.charAt(v & 0x0F));
        }
        return sb.toString();
    }
}
