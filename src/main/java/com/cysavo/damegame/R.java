package com.cysavo.damegame;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165347;
        public static int ic_launcher_background = 2131165348;
        public static int ic_launcher_foreground = 2131165349;
        public static int splash = 2131165432;
        public static int splash_background = 2131165433;
        private drawable() {}
    }
    public static final class id {
        public static int adView = 2131230790;
        public static int webView = 2131231221;
        private id() {}
    }
    public static final class string {
        public static int app_description = 2131623964;
        public static int app_id = 2131623965;
        public static int app_name = 2131623966;
        public static int aso_keywords = 2131623968;
        public static int default_notification_channel_id = 2131623998;
        public static int game_description = 2131624007;
        public static int game_name = 2131624008;
        public static int play_short_description = 2131624130;
        private string() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        private layout() {}
    }

    public static final class style {
        public static int Theme_DameGame = 2131690017;
        public static int Theme_DameGame_Splash = 2131690018;
        private style() {}
    }
    public static final class color {
        public static int bg_dark = 2131034145;
        public static int black = 2131034146;
        public static int gold = 2131034220;
        public static int gold_dark = 2131034221;
        public static int green_accent = 2131034222;
        public static int purple_200 = 2131034859;
        public static int purple_500 = 2131034860;
        public static int purple_700 = 2131034861;
        public static int splash_background = 2131034868;
        public static int surface_dark = 2131034869;
        public static int teal_200 = 2131034876;
        public static int teal_700 = 2131034877;
        public static int white = 2131034880;
        private color() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        private xml() {}
    }
}
