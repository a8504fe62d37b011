package com.dorrelin.app;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int default_notification_channel_description = 2131623992;
        public static int default_notification_channel_id = 2131623993;
        public static int default_notification_channel_name = 2131623994;
        public static int gcm_defaultSenderId = 2131623999;
        public static int google_api_key = 2131624000;
        public static int google_app_id = 2131624001;
        public static int google_crash_reporting_api_key = 2131624002;
        public static int google_storage_bucket = 2131624003;
        public static int notification_channel_messages_id = 2131624012;
        public static int notification_channel_messages_name = 2131624013;
        public static int notification_channel_messages_description = 2131624011;
        public static int notification_channel_social_id = 2131624015;
        public static int notification_channel_social_name = 2131624016;
        public static int notification_channel_social_description = 2131624014;
        public static int notification_channel_commerce_id = 2131624006;
        public static int notification_channel_commerce_name = 2131624007;
        public static int notification_channel_commerce_description = 2131624005;
        public static int notification_channel_general_id = 2131624009;
        public static int notification_channel_general_name = 2131624010;
        public static int notification_channel_general_description = 2131624008;
        public static int package_name = 2131624017;
        public static int project_id = 2131624018;
        public static int title_activity_main = 2131624021;
        public static int update_download_host = 2131624022;
        public static int update_manifest_url = 2131624023;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820547;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_stat_dorrelin = 2131165302;
        public static int splash = 2131165317;
        public static int splash_dorrelin = 2131165318;
        public static int dorrelin_brand_mark = 2131165322;
        public static int dorrelin_mark = 2131165323;
        public static int dorrelin_splash_icon = 2131165324;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034183;
        public static int notification_accent = 2131034196;
        public static int splash_background = 2131034213;
        public static int system_bar_background = 2131034220;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }
}
