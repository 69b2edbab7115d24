package com.video.adsdk;

public final class R {
    public static final class drawable {
        public static final int closebox=0x7f02001b;
    }
    public static final class id {
        public static final int backButton=0x7f0c001a;
        public static final int closeButton=0x7f0c001d;
        public static final int forwardButton=0x7f0c001b;
        public static final int progressBar=0x7f0c001c;
        public static final int webView=0x7f0c001e;
    }
    public static final class layout {
        public static final int activity_browser=0x7f030000;
    }
    public static final class string {
        public static final int browser_back=0x7f060009;
        public static final int browser_forward=0x7f06000a;
    }
}
