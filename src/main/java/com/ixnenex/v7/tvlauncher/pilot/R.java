package com.ixnenex.v7.tvlauncher.pilot;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int a5r_media_interactive = 0x7f030000;
        public static int tv_banner = 0x7f030001;
        public static int tv_banner_background = 0x7f030002;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;

        private mipmap() {
        }
    }

    public static final class color {
        public static int alimar_banner_bg_end = 0x7f020000;
        public static int alimar_banner_bg_start = 0x7f020001;
        public static int alimar_launcher_bg = 0x7f020002;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_KaraokeV7_Pilot = 0x7f050000;

        private style() {
        }
    }
}
