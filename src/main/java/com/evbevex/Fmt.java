package com.evbevex;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/** Textos de duración y hora. */
final class Fmt {

    private Fmt() {}

    /** 15 → "15 min", 60 → "1 h", 90 → "1 h 30 min". */
    static String dur(int minutes) {
        int h = minutes / 60, m = minutes % 60;
        if (h == 0) return m + " min";
        return m == 0 ? h + " h" : h + " h " + m + " min";
    }

    /** Cuenta atrás: "m:ss" bajo una hora, "h:mm:ss" desde una hora; los segundos se redondean hacia arriba. */
    static String until(long ms) {
        long s = (Math.max(0, ms) + 999) / 1000;
        long h = s / 3600, m = s % 3600 / 60, sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    /** Hora del reloj en el formato 12/24 h del teléfono. */
    static String time(Context c, long ms) {
        return DateFormat.getTimeFormat(c).format(new Date(ms));
    }
}
