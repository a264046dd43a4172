package com.ralnoza.qiyu;

public final class R {

    private R() {
    }

    public static final class color {

        public static int skin_board_default_bg = 0x7f020006;

        public static int skin_board_default_text = 0x7f020007;

        public static int skin_board_night_bg = 0x7f020008;

        public static int skin_board_night_bg_bottom = 0x7f020009;

        public static int skin_board_night_bg_top = 0x7f02000a;

        public static int skin_board_night_text = 0x7f02000b;

        public static int skin_board_xuan_bg = 0x7f02000c;

        public static int skin_board_xuan_bg_bottom = 0x7f02000d;

        public static int skin_board_xuan_bg_top = 0x7f02000e;

        public static int skin_board_xuan_text = 0x7f02000f;

        public static int skin_bubble_default_fill_mine = 0x7f020010;

        public static int skin_bubble_default_fill_theirs = 0x7f020011;

        public static int skin_bubble_default_stroke_theirs = 0x7f020012;

        public static int skin_bubble_default_text_mine = 0x7f020013;

        public static int skin_bubble_default_text_theirs = 0x7f020014;

        public static int skin_bubble_soft_fill_mine = 0x7f020015;

        public static int skin_bubble_soft_fill_theirs = 0x7f020016;

        public static int skin_bubble_soft_stroke_theirs = 0x7f020017;

        public static int skin_bubble_soft_text_mine = 0x7f020018;

        public static int skin_bubble_soft_text_theirs = 0x7f020019;

        public static int skin_bubble_star_accent = 0x7f02001a;

        public static int skin_bubble_star_fill_mine = 0x7f02001b;

        public static int skin_bubble_star_fill_theirs = 0x7f02001c;

        public static int skin_bubble_star_stroke_theirs = 0x7f02001d;

        public static int skin_bubble_star_text_mine = 0x7f02001e;

        public static int skin_bubble_star_text_theirs = 0x7f02001f;

        private color() {
        }
    }

    public static final class dimen {

        public static int skin_bubble_radius = 0x7f030016;

        public static int skin_bubble_radius_tail = 0x7f030017;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int ic_launcher = 0x7f040006;

        public static int skin_board_default = 0x7f040014;

        public static int skin_board_night = 0x7f040015;

        public static int skin_board_xuan = 0x7f040016;

        public static int skin_bubble_default = 0x7f040017;

        public static int skin_bubble_soft = 0x7f040018;

        public static int skin_bubble_star = 0x7f040019;

        private drawable() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f080001;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_Qiyu = 0x7f09000a;

        private style() {
        }
    }

    public static final class xml {

        public static int provider_paths = 0x7f0b0000;

        private xml() {
        }
    }
}
