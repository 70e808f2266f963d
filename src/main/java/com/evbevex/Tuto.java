package com.evbevex;

import android.content.Context;

/** SKELETON: replaced by the real licence. */
final class Tuto {
    private Tuto() {}
    static String deviceId(Context c) { return ""; }
    static long today() { return 0; }
    static String generate(String deviceId, long day) { return ""; }
    static boolean activate(Context c, String key) { return false; }
    static boolean active(Context c) { return false; }
    static String expiryText(Context c) { return ""; }
    static boolean checkPin(String pin) { return false; }
}
