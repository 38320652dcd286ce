package pk.melvifen.app;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771968;
        public static int fade_out = 2130771969;
        public static int slide_in_left = 2130771970;
        public static int slide_in_right = 2130771971;
        public static int slide_out_left = 2130771972;
        public static int slide_out_right = 2130771973;

        private anim() {
        }
    }

    public static final class bool {
        public static int splash_light = 2130903040;

        private bool() {
        }
    }

    public static final class color {
        public static int bar_dark = 2130968576;
        public static int bg = 2130968577;
        public static int bg_dark = 2130968578;
        public static int brand = 2130968579;
        public static int icon_bg = 2130968591;
        public static int ink = 2130968592;
        public static int splash_nav = 2130968597;

        private color() {
        }
    }

    public static final class drawable {
        public static int d3_lock = 2131099667;
        public static int d3_moneywings = 2131099668;
        public static int d3_shield = 2131099669;
        public static int d3_sparkles = 2131099670;
        public static int d3_stethoscope = 2131099671;
        public static int d3_trophy = 2131099672;
        public static int ic_back = 2131099675;
        public static int ic_bell = 2131099676;
        public static int ic_eye = 2131099677;
        public static int ic_hr = 2131099678;
        public static int ic_lock = 2131099679;
        public static int ic_menu = 2131099680;
        public static int ic_notify = 2131099681;
        public static int ic_phone = 2131099682;
        public static int ic_refresh = 2131099683;
        public static int ic_search = 2131099684;
        public static int ic_share = 2131099685;
        public static int ic_sound = 2131099686;
        public static int ic_user = 2131099687;
        public static int logo_mark_blue = 2131099688;
        public static int logo_mark_light = 2131099689;
        public static int splash_bg = 2131099702;
        public static int splash_mark = 2131099703;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_background = 2131361793;
        public static int ic_launcher_foreground = 2131361794;
        public static int ic_launcher_round = 2131361795;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int offline = 2131427329;
        public static int setup = 2131427330;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131492864;
        public static int downloaded = 2131492883;
        public static int downloading = 2131492884;
        public static int exit_again = 2131492885;
        public static int gcm_defaultSenderId = 2131492887;
        public static int google_api_key = 2131492888;
        public static int google_app_id = 2131492889;
        public static int google_crash_reporting_api_key = 2131492890;
        public static int google_storage_bucket = 2131492891;
        public static int no_app = 2131492892;
        public static int project_id = 2131492893;
        public static int setup_bad = 2131492894;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        public static int AppThemeDark = 2131558401;
        public static int Slide = 2131558402;
        public static int SplashTheme = 2131558403;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131689472;

        private xml() {
        }
    }
}
