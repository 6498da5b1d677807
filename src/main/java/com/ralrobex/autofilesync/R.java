package com.ralrobex.autofilesync;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f0b001f;
        public static int access_text = 0x7f0b001c;
        public static int scan_hint = 0x7f0b0087;
        public static int scan_button = 0x7f0b0086;
        public static int cancel = 0x7f0b0028;
        public static int confirm_title = 0x7f0b002e;
        public static int confirm_text = 0x7f0b002d;
        public static int connect = 0x7f0b002f;
        public static int pairing = 0x7f0b0083;
        public static int welcome_title = 0x7f0b00a3;
        public static int welcome_text = 0x7f0b00a2;
        public static int access_title = 0x7f0b001d;
        public static int access_button = 0x7f0b001b;
        public static int items_title = 0x7f0b0044;
        public static int items_none = 0x7f0b0043;
        public static int sync_now = 0x7f0b009b;
        public static int syncing = 0x7f0b009c;
        public static int syncing_start = 0x7f0b009d;
        public static int status_connected = 0x7f0b0091;
        public static int status_up_to_date = 0x7f0b0099;
        public static int status_unreachable = 0x7f0b0098;
        public static int status_last_contact = 0x7f0b0095;
        public static int status_never = 0x7f0b0096;
        public static int status_rejected = 0x7f0b0097;
        public static int status_done = 0x7f0b0092;
        public static int status_done_errors = 0x7f0b0093;
        public static int status_incomplete = 0x7f0b0094;
        public static int error_handshake = 0x7f0b0039;
        public static int error_token_invalid = 0x7f0b003d;
        public static int error_code_invalid = 0x7f0b0037;
        public static int error_pairing_closed = 0x7f0b003b;
        public static int error_server = 0x7f0b003c;
        public static int error_unreachable = 0x7f0b003e;
        public static int error_no_file_access = 0x7f0b003a;
        public static int error_generic = 0x7f0b0038;
        public static int camera_denied = 0x7f0b0027;
        public static int direction_both = 0x7f0b0033;
        public static int direction_to_pc = 0x7f0b0034;
        public static int direction_to_phone = 0x7f0b0035;
        public static int settings_on_pc = 0x7f0b008c;
        public static int forget_pc = 0x7f0b003f;
        public static int setting_wifi_only = 0x7f0b008b;
        public static int setting_charging_only = 0x7f0b008a;
        public static int channel_progress = 0x7f0b002a;
        public static int channel_problems = 0x7f0b0029;
        public static int notify_unreachable = 0x7f0b0082;
        public static int just_now = 0x7f0b0045;
        public static int minutes_ago = 0x7f0b007f;
        public static int hours_ago = 0x7f0b0040;
        public static int days_ago = 0x7f0b0030;

        private string() {}
    }

    public static final class style {
        public static int Theme_AutoFileSync = 0x7f0c010e;

        private style() {}
    }
}
