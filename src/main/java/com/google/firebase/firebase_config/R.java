package com.google.firebase.firebase_config;

public final class R {
    public final static class string {
        public final static int default_web_client_id = 2131034125;
        public final static int firebase_database_url = 2131034126;
        public final static int gcm_defaultSenderId = 2131034127;
        public final static int google_api_key = 2131034128;
        public final static int google_app_id = 2131034129;
        public final static int google_crash_reporting_api_key = 2131034130;
        public final static int google_storage_bucket = 2131034131;
    }
}
