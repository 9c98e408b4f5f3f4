package io.dcloud.feature.gallerydmc;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int dcloud_gallery_folders_view_item = 2131296307;
        public static final int dcloud_gallery_media_view_item = 2131296308;
        public static final int dcloud_gallery_picker_actionbar = 2131296309;
        public static final int dcloud_gallery_picker_main = 2131296310;
        public static final int dcloud_gallery_preview_actionbar = 2131296311;
        public static final int dcloud_gallery_preview_bottombar = 2131296312;
        public static final int dcloud_gallery_preview_fragment_item = 2131296313;
        public static final int dcloud_gallery_preview_main = 2131296314;
        private layout() {
        }
    }

    public static final class id {
        public static final int bar_title = 2131165228;
        public static final int bottom = 2131165232;
        public static final int btn_back = 2131165234;
        public static final int category_btn = 2131165241;
        public static final int check_image = 2131165245;
        public static final int check_layout = 2131165246;
        public static final int cover = 2131165254;
        public static final int done = 2131165292;
        public static final int footer = 2131165305;
        public static final int gif_info = 2131165309;
        public static final int indicator = 2131165325;
        public static final int mask_view = 2131165346;
        public static final int media_image = 2131165348;
        public static final int name = 2131165354;
        public static final int page = 2131165362;
        public static final int path = 2131165365;
        public static final int photoview = 2131165366;
        public static final int play_view = 2131165367;
        public static final int preview = 2131165369;
        public static final int recycler_view = 2131165392;
        public static final int select_text = 2131165416;
        public static final int size = 2131165431;
        public static final int textView_gif = 2131165454;
        public static final int textView_size = 2131165455;
        public static final int top = 2131165462;
        public static final int video_info = 2131165474;
        public static final int viewpager = 2131165475;
        private id() {
        }
    }

    public static final class string {
        public static final int dcloud_gallery_all_dir_name = 2131361830;
        public static final int dcloud_gallery_all_image = 2131361831;
        public static final int dcloud_gallery_all_video = 2131361832;
        public static final int dcloud_gallery_cant_play_video = 2131361834;
        public static final int dcloud_gallery_count_string = 2131361835;
        public static final int dcloud_gallery_done = 2131361836;
        public static final int dcloud_gallery_library_name = 2131361837;
        public static final int dcloud_gallery_msg_amount_limit = 2131361838;
        public static final int dcloud_gallery_msg_size_limit = 2131361839;
        public static final int dcloud_gallery_preview = 2131361840;
        public static final int dcloud_gallery_read_external_storage = 2131361841;
        public static final int dcloud_gallery_select = 2131361842;
        public static final int dcloud_gallery_select_image_title = 2131361843;
        public static final int dcloud_gallery_select_null = 2131361844;
        public static final int dcloud_gallery_select_title = 2131361845;
        public static final int dcloud_gallery_select_video_title = 2131361846;
        public static final int dcloud_gallery_video = 2131361847;
        public static final int dcloud_gallery_video_dir_name = 2131361848;
        private string() {
        }
    }

    public static final class drawable {
        public static final int dcloud_gallery_action_btn = 2131099755;
        public static final int dcloud_gallery_btn_selected = 2131099756;
        public static final int dcloud_gallery_btn_unselected = 2131099757;
        public static final int dcloud_gallery_default_check = 2131099758;
        public static final int dcloud_gallery_default_image = 2131099759;
        public static final int dcloud_gallery_ic_back = 2131099760;
        public static final int dcloud_gallery_text_indicator = 2131099761;
        public static final int dcloud_gallery_video = 2131099762;
        private drawable() {
        }
    }

    public static final class xml {
        public static final int dcloud_gallery_file_dmc_paths = 2131558401;
        private xml() {
        }
    }

    public static final class color {
        public static final int default_text_color = 2130968623;
        private color() {
        }
    }
}
