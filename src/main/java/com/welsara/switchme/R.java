package com.welsara.switchme;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int bg_switchme = 0x7f07004f;
        public static int bg_switchme_blur = 0x7f070050;
        public static int ic_launcher_foreground = 0x7f070074;

        private drawable() {
        }
    }

    public static final class color {
        public static int sm_bg = 0x7f05005c;
        public static int sm_icon_bg = 0x7f05005d;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SwitchMe = 0x7f0e010f;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {
        }
    }
}
