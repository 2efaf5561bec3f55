package ir.lannevex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int check_connection = 0x7f090009;
        public static int disable = 0x7f09000e;
        public static int disclaimer = 0x7f09000f;
        public static int enable = 0x7f090011;
        public static int notification_text = 0x7f09004f;
        public static int notification_title = 0x7f090050;
        public static int status_active = 0x7f090057;
        public static int status_inactive = 0x7f090059;
        public static int tagline = 0x7f09005c;
        public static int vpn_hint = 0x7f090060;

        private string() {}
    }

    public static final class style {
        public static int Theme_LanneVex = 0x7f0a000a;

        private style() {}
    }
}
