package com.dorberio.music;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int family_icon_background = 0x7f03000b;
        public static int launcher_background = 0x7f03000c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_family_foreground = 0x7f05005a;
        public static int ic_family_legacy = 0x7f05005b;
        public static int ic_launcher = 0x7f05005c;
        public static int ic_notification_dorberio = 0x7f05005d;
        public static int ic_vmusic_foreground_v2 = 0x7f05005e;
        public static int ic_vmusic_legacy_v2 = 0x7f05005f;
        public static int morgana_login = 0x7f0500ad;
        public static int music_radio_brand_lockup = 0x7f0500ae;
        public static int dorberio_launcher_foreground = 0x7f0500bc;
        public static int vmusic_background_premium = 0x7f0500bd;
        public static int vmusic_foreground_premium = 0x7f0500be;
        public static int vmusic_foreground_v3 = 0x7f0500bf;
        public static int vmusic_monochrome_premium = 0x7f0500c0;
        public static int vmusic_monochrome_v3 = 0x7f0500c1;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
        public static int vmusic_launcher = 0x7f0a0002;
        public static int vmusic_launcher_premium = 0x7f0a0003;
        public static int vmusic_launcher_round = 0x7f0a0004;
        public static int vmusic_launcher_round_premium = 0x7f0a0005;
        public static int vmusic_launcher_round_v2 = 0x7f0a0006;
        public static int vmusic_launcher_round_v3 = 0x7f0a0007;
        public static int vmusic_launcher_v2 = 0x7f0a0008;
        public static int vmusic_launcher_v3 = 0x7f0a0009;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
        public static int media_notification_channel = 0x7f0c0096;
    }

    public static final class style {
        private style() {}

        public static int Theme_DorberioMusic = 0x7f0d0039;
        public static int Theme_DorberioMusic_Starting = 0x7f0d003a;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0f0000;
        public static int update_file_paths = 0x7f0f0001;
    }
}
