package com.minenex.swaves;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }
    public static final class drawable {
        public static int ic_swaves_launcher = 2131165277;
        private drawable() {}
    }
    public static final class color {
        public static int bg_apex = 2131034148;
        public static int bg_elevated = 2131034150;
        public static int bg_card = 2131034149;
        public static int accent_gold = 2131034139;
        public static int accent_emerald = 2131034138;
        public static int accent_crimson = 2131034137;
        public static int text_primary = 2131034206;
        public static int text_secondary = 2131034207;
        public static int text_on_gold = 2131034205;
        private color() {}
    }
    public static final class style {
        public static int Theme_SWaves = 2131558666;
        private style() {}
    }
}
