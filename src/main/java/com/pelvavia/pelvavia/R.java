package com.pelvavia.pelvavia;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_stat_notify  = 0x7f040020;
        public static int splash_background = 0x7f040031;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class style {
        public static int Theme_PelvaVia        = 0x7f0a000f;
        public static int Theme_PelvaVia_Splash = 0x7f0a0010;
        private style() {}
    }
}
