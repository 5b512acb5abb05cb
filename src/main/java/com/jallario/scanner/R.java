package com.jallario.scanner;

public final class R {

    public static final class color {
        public static int black = 2130968608;
        public static int ic_launcher_background = 2130968640;
        public static int purple_200 = 2130968663;
        public static int purple_500 = 2130968664;
        public static int purple_700 = 2130968665;
        public static int teal_200 = 2130968678;
        public static int teal_700 = 2130968679;
        public static int white = 2130968684;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_error = 2131099770;
        public static int ic_launcher_background = 2131099771;
        public static int ic_launcher_foreground = 2131099772;
        public static int ic_success = 2131099773;
        public static int toast_bg_error = 2131099787;
        public static int toast_bg_success = 2131099788;

        private drawable() {
        }
    }

    public static final class id {
        public static int txtMessage = 2131165374;

        private id() {
        }
    }

    public static final class layout {
        public static int toast_error = 2131361833;
        public static int toast_success = 2131361834;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int beep = 2131492864;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PairingScanner = 2131624206;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;

        private xml() {
        }
    }

    private R() {
    }
}
