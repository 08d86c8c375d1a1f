package com.dalbevan.lrseg;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int dark = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int red = 0x7f02000b;
        public static int teal_200 = 0x7f02000c;
        public static int teal_700 = 0x7f02000d;
        public static int white = 0x7f020010;
        private color() {}
    }

    public static final class drawable {
        public static int lldcover = 0x7f040007;
        public static int room_close = 0x7f040015;
        private drawable() {}
    }

    public static final class mipmap {
        public static int logo = 0x7f080000;
        public static int logo1 = 0x7f080001;
        public static int logo2 = 0x7f080002;
        public static int logo_nwha = 0x7f080003;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int base = 0x7f090002;
        public static int code = 0x7f09000c;
        public static int imgListUrl = 0x7f090010;
        public static int url = 0x7f090058;
        private string() {}
    }

    public static final class style {
        public static int Theme_Liveapprn2app = 0x7f0a0008;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        private xml() {}
    }
}
