package com.evbevex;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Licencia del "Modo tuto": la clave es "día-firma", el día de vencimiento y un HMAC-SHA256 del
 * id del teléfono y ese día; solo vale en ese teléfono y hasta ese día inclusive.
 */
final class Tuto {

    private Tuto() {}

    private static final long DAY = 86_400_000L;
    private static final byte[] SECRET =
            "af691db1e8f2a671d3a482200db736de9bd31836d48efd13".getBytes(StandardCharsets.UTF_8);
    /** SHA-256 del PIN de administrador; el PIN no está en el proyecto. */
    private static final String PIN_HASH =
            "42dba55eaf5bb4d09a351fbf8109e2d937e808d9c6260431471ee3c54b5da6d5";

    /** Id de este teléfono, el que recibe la web de pago. */
    static String deviceId(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Hoy como número de día (días desde 1970, en hora local). */
    static long today() {
        long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / DAY;
    }

    static String generate(String deviceId, long day) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return day + "-" + hex(mac.doFinal((deviceId + ":" + day).getBytes(StandardCharsets.UTF_8)), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Guarda la clave solo si es de este teléfono y no venció. */
    static boolean activate(Context c, String key) {
        if (!valid(c, key)) return false;
        Store.sp(c).edit().putString("tuto_key", key).apply();
        return true;
    }

    static boolean active(Context c) {
        return valid(c, Store.sp(c).getString("tuto_key", null));
    }

    /** Fecha de vencimiento en el formato del teléfono. */
    static String expiryText(Context c) {
        java.text.DateFormat f = android.text.format.DateFormat.getDateFormat(c);
        // el número de día ya está en hora local: se formatea en UTC para no correrlo
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(day(Store.sp(c).getString("tuto_key", null)) * DAY));
    }

    static boolean checkPin(String pin) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
            return PIN_HASH.equals(hex(h, h.length));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean valid(Context c, String key) {
        long day = day(key);
        return day >= today() && generate(deviceId(c), day).equals(key);
    }

    /** Día de la clave; -1 si no se lee. */
    private static long day(String key) {
        try {
            return Long.parseLong(key.substring(0, key.indexOf('-')));
        } catch (Exception e) {
            return -1;
        }
    }

    private static String hex(byte[] b, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }
}
