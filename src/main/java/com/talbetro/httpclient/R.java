package com.talbetro.httpclient;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f02000b;
    }
    public static final class id {
        public static final int UpAppActionButton=0x7f0c005b;
        public static final int UpAppApplicationName=0x7f0c005a;
    }
    public static final class layout {
        public static final int main=0x7f030003;
        public static final int update=0x7f030013;
    }
    public static final class string {
        public static final int UpAppActionButton=0x7f070002;
        public static final int UpAppActionButtonNoup=0x7f070003;
        public static final int UpAppActionButtonUpdate=0x7f070004;
        public static final int UpAppTextAppName=0x7f070001;
        public static final int app_name=0x7f070000;
    }
}
