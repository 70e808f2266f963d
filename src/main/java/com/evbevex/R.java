package com.evbevex;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int AppTheme_Dark = 0x7f070001;
        public static final int AppTheme_Light = 0x7f070002;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
    }

    public static final class raw {
        public static final int ruido_01 = 0x7f050000;
        public static final int ruido_02 = 0x7f050001;
        public static final int ruido_03 = 0x7f050002;
        public static final int ruido_04 = 0x7f050003;
        public static final int ruido_05 = 0x7f050004;
        public static final int ruido_06 = 0x7f050005;
        public static final int ruido_07 = 0x7f050006;
        public static final int sonido_campanitas = 0x7f050008;
        public static final int sonido_cajita = 0x7f050007;
        public static final int sonido_estrellita = 0x7f05000a;
        public static final int sonido_despertar = 0x7f050009;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class drawable {
        public static final int ic_launcher_bg = 0x7f030002;
        public static final int ic_launcher_fg = 0x7f030003;
        public static final int ic_moon = 0x7f030004;
        public static final int ic_next = 0x7f030005;
        public static final int ic_pause = 0x7f030006;
        public static final int ic_play = 0x7f030007;
        public static final int ic_prev = 0x7f030008;
        public static final int ic_repeat = 0x7f030009;
        public static final int ic_repeat_one = 0x7f03000a;
        public static final int ic_stat_bottle = 0x7f03000b;
        public static final int ic_stop = 0x7f03000c;
    }

    public static final class array {
        public static final int ruido_titulos = 0x7f010000;
    }

    public static final class color {
        public static final int bg = 0x7f020000;
        public static final int icon_bg = 0x7f020001;
        public static final int ink = 0x7f020002;
        public static final int line = 0x7f020003;
        public static final int muted = 0x7f020004;
        public static final int on_primary = 0x7f020005;
        public static final int on_tonal = 0x7f020006;
        public static final int primary = 0x7f020007;
        public static final int ripple = 0x7f020008;
        public static final int surface = 0x7f020009;
        public static final int tonal = 0x7f02000a;
        public static final int warn = 0x7f02000b;
    }
}
