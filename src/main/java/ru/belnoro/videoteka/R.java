package ru.belnoro.videoteka;

/** Application resource IDs. */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int copper = 0x7f030004;
        public static int navy = 0x7f03000c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f050058;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f070000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
        public static int share_label = 0x7f090082;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Videoteka = 0x7f0a002f;
        public static int Theme_Videoteka_Player = 0x7f0a0030;
    }
}
