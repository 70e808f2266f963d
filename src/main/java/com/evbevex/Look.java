package com.evbevex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;

/**
 * Tema elegido en Ajustes ({@link Store#theme}): "system" sigue al teléfono, "light" usa los
 * colores de día y "dark" los de noche.
 */
final class Look {

    private Look() {}

    /** Pone el tema elegido en la actividad; va antes de armar sus vistas. */
    static void apply(Activity a) {
        String t = Store.theme(a);
        a.setTheme("dark".equals(t) ? R.style.AppTheme_Dark
                : "light".equals(t) ? R.style.AppTheme_Light : R.style.AppTheme);
        a.getWindow().setBackgroundDrawable(new ColorDrawable(color(a, R.color.bg)));
    }

    /** Color del tema elegido, sea cual sea el modo del teléfono. */
    static int color(Context c, int id) {
        String t = Store.theme(c);
        if (!"dark".equals(t) && !"light".equals(t)) return c.getColor(id);
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | ("dark".equals(t) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return c.createConfigurationContext(cfg).getColor(id);
    }
}
