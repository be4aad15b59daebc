package com.examples;

public final class R {

    public static final class color {
        public static final int black = 2131165195;
        public static final int cell_normal_color = 2131165201;
        public static final int cell_selected_color = 2131165200;
        public static final int journal_entry_listitem_text_color = 2131165203;
        public static final int next_month_color = 2131165202;
        public static final int normal_day_text_color = 2131165199;
        public static final int note_text_disabled = 2131165204;
        public static final int reaction_color_selected = 2131165197;
        public static final int symptom_color_selected = 2131165196;
        public static final int today_text_color = 2131165198;
        public static final int white = 2131165194;
    }

    public static final class drawable {
        public static final int back = 2130837524;
        public static final int bg = 2130837526;
        public static final int bg_blue_matte = 2130837528;
        public static final int bg_green_matte = 2130837529;
        public static final int bg_transparent_w_corner = 2130837540;
        public static final int blue_bg_with_text = 2130837545;
        public static final int cal_black = 2130837566;
        public static final int cal_body = 2130837567;
        public static final int cal_body_bottom = 2130837568;
        public static final int cal_left = 2130837570;
        public static final int cal_left_arrow_off = 2130837571;
        public static final int cal_left_arrow_on = 2130837572;
        public static final int cal_right = 2130837573;
        public static final int cal_right_arrow_off = 2130837574;
        public static final int cal_right_arrow_on = 2130837575;
        public static final int cal_status = 2130837576;
        public static final int cal_top = 2130837577;
        public static final int calendar_bar = 2130837579;
        public static final int calendar_bg_orange = 2130837580;
        public static final int calendar_button_selector = 2130837581;
        public static final int calendar_centralheader = 2130837582;
        public static final int calendar_left_arrow_selector = 2130837583;
        public static final int calendar_right_arrow_selector = 2130837584;
        public static final int calendar_tile = 2130837585;
        public static final int calendar_tile_small = 2130837586;
        public static final int calendar_top_header = 2130837587;
        public static final int calendar_view = 2130837588;
        public static final int double_back = 2130837592;
        public static final int double_forward = 2130837593;
        public static final int forward = 2130837601;
        public static final int icon = 2130837722;
    }

    public static final class id {
        public static final int calBody = 2131427471;
        public static final int calHead = 2131427470;
        public static final int calendar = 2131427389;
        public static final int calendar_day_gridcell = 2131427390;
        public static final int currentMonth = 2131427467;
        public static final int nextMonth = 2131427468;
        public static final int nextYear = 2131427469;
        public static final int num_events_per_day = 2131427391;
        public static final int prevMonth = 2131427466;
        public static final int prevYear = 2131427465;
        public static final int selectedDayMonthYear = 2131427464;
        public static final int tvHeader = 2131427392;
    }

    public static final class layout {
        public static final int calendar = 2130903053;
        public static final int calendar_day_gridcell = 2130903054;
        public static final int calendar_header_cell = 2130903055;
        public static final int main = 2130903102;
        public static final int simple_calendar_view = 2130903111;
    }

    public static final class string {
        public static final int app_name = 2131296256;
        public static final int hello = 2131296265;
    }

    public static final class style {
        public static final int Calendar = 2131361814;
        public static final int Calendar_Body = 2131361815;
        public static final int Calendar_CurrMonth = 2131361821;
        public static final int Calendar_DayCell = 2131361822;
        public static final int Calendar_Header = 2131361816;
        public static final int Calendar_NextMonth = 2131361820;
        public static final int Calendar_NextYear = 2131361818;
        public static final int Calendar_PrevMonth = 2131361819;
        public static final int Calendar_PrevYear = 2131361817;
        public static final int calendar_event_style = 2131361823;
    }
}
