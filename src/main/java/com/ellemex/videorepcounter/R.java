package com.ellemex.videorepcounter;

/**
 * Resource identifiers for the app's colors, drawables, views, layouts,
 * menus, strings and styles.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int preview_thumbnail   = 2131231048;
        public static int rep_count_text      = 2131231055;
        public static int drawer_layout       = 2131230865;
        public static int navigation_view     = 2131231006;
        public static int debug_text          = 2131230841;
        public static int start_button        = 2131231113;
        public static int stop_button         = 2131231117;
        public static int record_button       = 2131231053;
        public static int nav_about           = 2131230998;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034891;
        public static int teal_200 = 2131034887;
        public static int teal_700 = 2131034888;
        public static int purple_200 = 2131034872;
        public static int purple_500 = 2131034873;
        public static int purple_700 = 2131034874;
    }

    public static final class drawable {
        private drawable() {}
        public static int dot_field_bg = 2131165318;
        public static int dot_red = 2131165319;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class menu {
        private menu() {}
        public static int main_drawer_menu = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int about_message = 2131689499;
        public static int about_title = 2131689500;
        public static int app_name = 2131689502;
        public static int debug_placeholder = 2131689521;
        public static int menu_about = 2131689568;
        public static int record_cancel_button = 2131689636;
        public static int record_start_button = 2131689637;
        public static int record_stop_button = 2131689638;
        public static int start_button = 2131689645;
        public static int stop_button = 2131689647;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
    }
}
