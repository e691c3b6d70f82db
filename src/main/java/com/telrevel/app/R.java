package com.telrevel.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;
        public static int disclaimer_visualization = 2131558441;
        public static int disclaimer_offline = 2131558440;

        private string() {}
    }

    public static final class drawable {
        public static int avatar_pose_relaxed = 2131165264;
        public static int avatar_pose_hands_hips = 2131165263;
        public static int ic_launcher_foreground = 2131165279;

        private drawable() {}
    }

    public static final class color {
        public static int fit_background_dark = 2131034161;
        public static int fit_background_light = 2131034162;
        public static int ic_launcher_background = 2131034167;

        private color() {}
    }

    public static final class style {
        public static int Theme_TelreVel = 2131624207;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }
}
