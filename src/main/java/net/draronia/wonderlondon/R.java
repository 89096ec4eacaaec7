package net.draronia.wonderlondon;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int usb_permission_title = 2131624074;
        public static int usb_permission_message = 2131624073;
        public static int flash_service_channel = 2131623996;
        public static int flash_in_progress = 2131623995;
        public static int biometric_prompt_title = 2131623968;
        public static int biometric_prompt_subtitle = 2131623967;

        private string() {
        }
    }

    public static final class color {
        public static int black = 2131099682;
        public static int white = 2131099745;
        public static int buhonet_primary = 2131099691;
        public static int buhonet_accent = 2131099689;
        public static int buhonet_green = 2131099690;
        public static int buhonet_red = 2131099692;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_WonderLondonDark = 2131689741;

        private style() {
        }
    }

    public static final class xml {
        public static int device_filter = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_buron_shield = 2131558400;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_buron_shield = 2131230816;

        private drawable() {
        }
    }
}
