package com.obbemex.houseads;

public final class R {

    public static final class attr {
        public static final int button = 2130771974;
        public static final int listItem = 2130771971;
        public static final int listItemHeader = 2130771972;
        public static final int listViewSetting = 2130771970;
        public static final int pageBackground = 2130771968;
        public static final int textDesc = 2130771969;
        public static final int whiteBackground = 2130771973;
    }

    public static final class color {
        public static final int abs__holo_blue_light = 2131165184;
        public static final int banner_color = 2131165188;
        public static final int holo_blue_dark = 2131165185;
        public static final int holo_green_dark = 2131165186;
        public static final int holo_green_light = 2131165187;
    }

    public static final class dimen {
        public static final int divider_high = 2131230720;
    }

    public static final class drawable {
        public static final int ad__btn_green = 2130837507;
        public static final int ads__black_drop_shadow = 2130837514;
        public static final int ads__btn_black = 2130837515;
        public static final int ads__btn_blue = 2130837516;
        public static final int ads__btn_green2 = 2130837517;
        public static final int ads__white_container_bl = 2130837518;
        public static final int ads__white_container_wh = 2130837519;
        public static final int applocker = 2130837521;
        public static final int banner = 2130837525;
        public static final int billsreminder = 2130837542;
        public static final int currencyexchange = 2130837591;
        public static final int easymoney = 2130837595;
        public static final int ic_launcher = 2130837691;
        public static final int ic_loading = 2130837693;
        public static final int passwordwallet = 2130837744;
        public static final int photolocker = 2130837745;
        public static final int photowallfx = 2130837746;
        public static final int tasksntodos = 2130837781;
        public static final int tipnsplit = 2130837800;
        public static final int videolocker = 2130837801;
    }

    public static final class id {
        public static final int desc = 2131427367;
        public static final int download = 2131427365;
        public static final int exit = 2131427368;
        public static final int feature = 2131427364;
        public static final int image = 2131427360;
        public static final int loading = 2131427366;
        public static final int name = 2131427363;
        public static final int separator = 2131427361;
        public static final int subTitle = 2131427362;
        public static final int text = 2131427369;
    }

    public static final class layout {
        public static final int ads__banner = 2130903043;
        public static final int ads__header = 2130903044;
        public static final int ads__list_item = 2130903045;
        public static final int ads__list_main = 2130903046;
        public static final int ads__list_two_item = 2130903047;
        public static final int ads__text = 2130903048;
    }

    public static final class raw {
        public static final int apps = 2131099648;
        public static final int roboto_bold = 2131099649;
        public static final int roboto_light = 2131099650;
    }

    public static final class string {
        public static final int app_name = 2131296256;
        public static final int banner_msg = 2131296260;
        public static final int banner_msg_subtitle = 2131296261;
        public static final int download = 2131296259;
        public static final int err_no_samsung_activity_found = 2131296262;
        public static final int exit = 2131296264;
        public static final int hello_world = 2131296257;
        public static final int menu_settings = 2131296258;
        public static final int remove_ads = 2131296263;
    }

    public static final class style {
        public static final int AdsTheme = 2131361808;
        public static final int AdsTheme_Black = 2131361810;
        public static final int AdsTheme_White = 2131361809;
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
        public static final int button_text_bl = 2131361802;
        public static final int button_text_wh = 2131361795;
        public static final int list_item_bl = 2131361805;
        public static final int list_item_header_bl = 2131361807;
        public static final int list_item_header_wh = 2131361797;
        public static final int list_item_wh = 2131361799;
        public static final int list_view_bl = 2131361806;
        public static final int list_view_wh = 2131361800;
        public static final int page_background_bl = 2131361801;
        public static final int page_background_wh = 2131361794;
        public static final int text_desc_bl = 2131361803;
        public static final int text_desc_wh = 2131361796;
        public static final int white_background_bl = 2131361804;
        public static final int white_background_wh = 2131361798;
    }
}
