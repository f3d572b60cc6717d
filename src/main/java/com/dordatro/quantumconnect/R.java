package com.dordatro.quantumconnect;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int brass = 0x7f030002;
        public static int cream = 0x7f030005;
        public static int ink = 0x7f030006;
        public static int panel = 0x7f030009;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_attach = 0x7f050003;
        public static int ic_copy = 0x7f05000a;
        public static int ic_eagle = 0x7f05000b;
        public static int ic_eye = 0x7f05000c;
        public static int ic_eye_off = 0x7f05000d;
        public static int ic_forward = 0x7f05000e;
        public static int ic_launcher_background = 0x7f05000f;
        public static int ic_launcher_foreground = 0x7f050010;
        public static int ic_launcher_monochrome = 0x7f050011;
        public static int ic_notify = 0x7f050012;
        public static int ic_pause = 0x7f050013;
        public static int ic_print = 0x7f050014;
        public static int ic_reply = 0x7f050015;
        public static int ic_send_later = 0x7f050016;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int share_label = 0x7f0a004e;
    }
    public static final class style {
        private style() {}
        public static int Theme_QuantumConnect = 0x7f0b000a;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
    }
}
