package com.alrinex.ndklibs;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f13007a;
        public static final int button_ok = 0x7f1300dd;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_PlayCore_Transparent = 0x7f1402de;

        private style() {
        }
    }
}
