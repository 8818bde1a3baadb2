package com.brarirex.PKQ;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f030003;
        public static final int cc_permit=0x7f030001;
        public static final int cc_permit_open_url=0x7f030000;
        public static final int cc_refuse=0x7f030002;
    }
}
