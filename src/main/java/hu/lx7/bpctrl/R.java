package hu.lx7.bpctrl;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_bpctrl = 2130968597;
        public static int widget_background = 2130968610;
        private drawable() {}
    }

    public static final class color {
        public static int widget_accent = 2130837519;
        public static int widget_bg = 2130837520;
        public static int widget_muted = 2130837521;
        public static int widget_text = 2130837522;
        private color() {}
    }

    public static final class xml {
        public static int bpctrl_widget_info = 2131558400;
        private xml() {}
    }

    public static final class id {
        public static int widgetRefresh = 2131034194;
        public static int widgetRoot = 2131034195;
        public static int widgetStats = 2131034196;
        public static int widgetSubStats = 2131034197;
        public static int widgetTrace = 2131034198;
        private id() {}
    }

    public static final class layout {
        public static int bpctrl_widget = 2131165184;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class raw {
        public static int bpctrl_alert = 2131296256;
        public static int error = 2131296257;
        public static int fx_achievement = 2131296259;
        public static int fx_alarm = 2131296260;
        public static int fx_alert = 2131296261;
        public static int fx_app_ready = 2131296262;
        public static int fx_attack = 2131296263;
        public static int fx_build = 2131296264;
        public static int fx_capture = 2131296265;
        public static int fx_cash = 2131296266;
        public static int fx_cash_big = 2131296267;
        public static int fx_contract_ready = 2131296268;
        public static int fx_countdown = 2131296269;
        public static int fx_defense = 2131296270;
        public static int fx_explosion = 2131296271;
        public static int fx_fail = 2131296272;
        public static int fx_heat = 2131296273;
        public static int fx_intel = 2131296274;
        public static int fx_level_up = 2131296275;
        public static int fx_message = 2131296276;
        public static int fx_minigame_start = 2131296277;
        public static int fx_minigame_success = 2131296278;
        public static int fx_mission_ready = 2131296279;
        public static int fx_news = 2131296280;
        public static int fx_offline = 2131296281;
        public static int fx_online = 2131296282;
        public static int fx_operation_start = 2131296283;
        public static int fx_purchase = 2131296284;
        public static int fx_rep = 2131296285;
        public static int fx_sabotage_arm = 2131296286;
        public static int fx_safe_open = 2131296287;
        public static int fx_season = 2131296288;
        public static int fx_shield = 2131296289;
        public static int fx_spend = 2131296290;
        public static int fx_tick = 2131296291;
        public static int fx_till_collect = 2131296292;
        public static int fx_till_full = 2131296293;
        public static int fx_upload_done = 2131296294;
        public static int fx_whoosh = 2131296295;
        public static int fx_zone_upgrade = 2131296296;
        public static int tap = 2131296297;
        public static int trace_done = 2131296298;
        public static int trace_start = 2131296299;
        private raw() {}
    }

    public static final class string {
        public static int alert_channel_name = 2131361792;
        public static int app_name = 2131361793;
        public static int gcm_defaultSenderId = 2131361813;
        public static int google_api_key = 2131361814;
        public static int google_app_id = 2131361815;
        public static int google_crash_reporting_api_key = 2131361816;
        public static int google_storage_bucket = 2131361817;
        public static int project_id = 2131361818;
        public static int trace_channel_name = 2131361820;
        public static int widget_description = 2131361821;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        private style() {}
    }
}
