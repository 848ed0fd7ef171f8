package us.zensaren.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034328;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165317;

        private drawable() {
        }
    }

    public static final class id {
        public static int brightnessBar = 2131230795;
        public static int brightnessLabel = 2131230796;
        public static int camera_view = 2131230798;
        public static int closeBtn = 2131230808;
        public static int contrastBar = 2131230812;
        public static int contrastLabel = 2131230813;
        public static int crosshairCheck = 2131230814;
        public static int crosshair_view = 2131230815;
        public static int doneBtn = 2131230823;
        public static int flipHCheck = 2131230833;
        public static int flipVCheck = 2131230834;
        public static int invertCheck = 2131230847;
        public static int outlineCheck = 2131230868;
        public static int paletteSpinner = 2131230869;
        public static int resetBtn = 2131230875;
        public static int settingsBtn = 2131230894;
        public static int settingsPanel = 2131230895;
        public static int sharpenBar = 2131230896;
        public static int sharpenLabel = 2131230897;
        public static int snapBtn = 2131230902;
        public static int status = 2131230913;
        public static int thermal_image = 2131230937;
        public static int autoLevelsCheck = 2131230791;
        public static int zoomBar = 2131230957;
        public static int zoomLabel = 2131230958;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_thermal = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558455;
        public static int package_name = 2131558462;
        public static int title_activity_main = 2131558476;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int device_filter = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {
        }
    }
}
