package com.galretra.android;

public final class R {

    private R() { }

    public static final class color {
        public static int black = 0x7f020002;
        private color() { }
    }

    public static final class drawable {
        public static int amber_ro_premium_logo = 0x7f040000;
        public static int preparing_background = 0x7f040014;
        public static int preparing_card = 0x7f040015;
        public static int preparing_panorama = 0x7f040016;
        public static int preparing_panorama_scrim = 0x7f040017;
        public static int preparing_progress = 0x7f040018;
        public static int galretra_ro_premium_logo = 0x7f040019;
        public static int galretra_startup_splash = 0x7f04001a;
        private drawable() { }
    }

    public static final class id {
        public static int grfDownloadControls = 0x7f05002c;
        public static int grfPauseResumeButton = 0x7f05002d;
        public static int grfStopButton = 0x7f05002e;
        public static int playNowButton = 0x7f05003a;
        public static int playerGuideButton = 0x7f05003b;
        public static int preparingCurrent = 0x7f05003c;
        public static int preparingEyebrow = 0x7f05003d;
        public static int preparingHint = 0x7f05003e;
        public static int preparingOverlay = 0x7f05003f;
        public static int preparingPercent = 0x7f050040;
        public static int preparingProgress = 0x7f050041;
        public static int preparingStatus = 0x7f050042;
        public static int preparingTitle = 0x7f050043;
        public static int readyGrfInfo = 0x7f050044;
        public static int readyOverlay = 0x7f050045;
        public static int galretraStoreFooter = 0x7f050048;
        public static int galretraVersionBadge = 0x7f050049;
        public static int root = 0x7f05004a;
        public static int startupSplashGif = 0x7f05004b;
        public static int startupSplashOverlay = 0x7f05004c;
        public static int uiStyleButton = 0x7f05005e;
        public static int web = 0x7f050060;
        private id() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int galretra_asset_hostname = 0x7f090009;
        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() { }
    }
}
