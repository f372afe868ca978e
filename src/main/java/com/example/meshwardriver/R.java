package com.example.meshwardriver;

public final class R {
    private R() {}

    public static final class anim {
        public static int dialog_enter = 0x7f01001c;
        public static int dialog_exit = 0x7f01001d;
        public static int slide_up = 0x7f01002e;

        private anim() {}
    }

    public static final class animator {
        public static int button_state_animator = 0x7f020000;
        public static int button_state_list_animator = 0x7f020001;

        private animator() {}
    }

    public static final class color {
        public static int background = 0x7f05001d;
        public static int background_light = 0x7f050020;
        public static int card_background = 0x7f05002d;
        public static int delivery_color = 0x7f05003d;
        public static int divider = 0x7f050068;
        public static int error = 0x7f050069;
        public static int icon_color = 0x7f050070;
        public static int info = 0x7f050071;
        public static int primary = 0x7f050302;
        public static int primary_dark = 0x7f050303;
        public static int primary_light = 0x7f050306;
        public static int secondary = 0x7f05030f;
        public static int secondary_dark = 0x7f050310;
        public static int success = 0x7f050315;
        public static int surface = 0x7f050316;
        public static int taxi_color = 0x7f05031d;
        public static int text_light = 0x7f05031e;
        public static int text_primary = 0x7f05031f;
        public static int text_secondary = 0x7f050320;
        public static int warning = 0x7f050323;
        public static int white = 0x7f050324;

        private color() {}
    }

    public static final class drawable {
        public static int active_delivery_bg = 0x7f070078;
        public static int activity_trip_map = 0x7f070079;
        public static int badge_circle = 0x7f07007e;
        public static int balance_badge = 0x7f07007f;
        public static int balance_bg = 0x7f070080;
        public static int balance_card_bg = 0x7f070081;
        public static int bg_blocked_gradient = 0x7f070082;
        public static int bg_button_green = 0x7f070083;
        public static int bg_button_orange = 0x7f070084;
        public static int bg_button_red = 0x7f070085;
        public static int bg_gradient = 0x7f070086;
        public static int bg_gradient_dark = 0x7f070087;
        public static int bg_profile = 0x7f070088;
        public static int bg_statistics = 0x7f070089;
        public static int bg_support = 0x7f07008a;
        public static int bottom_sheet_background = 0x7f07008b;
        public static int box = 0x7f07008c;
        public static int btn_call_bg = 0x7f07008d;
        public static int btn_cancel_bg = 0x7f07008e;
        public static int btn_complete_bg = 0x7f070093;
        public static int btn_gradient_green = 0x7f070094;
        public static int btn_logout = 0x7f070095;
        public static int btn_modern_blue = 0x7f070096;
        public static int btn_modern_green = 0x7f070097;
        public static int btn_modern_orange = 0x7f070098;
        public static int btn_modern_red = 0x7f070099;
        public static int btn_outline_green = 0x7f07009a;
        public static int btn_start_bg = 0x7f07009f;
        public static int btn_support = 0x7f0700a0;
        public static int button_accept = 0x7f0700a1;
        public static int button_blue = 0x7f0700a2;
        public static int button_blue_header = 0x7f0700a3;
        public static int button_cancel = 0x7f0700a4;
        public static int button_circle = 0x7f0700a5;
        public static int button_decline = 0x7f0700a6;
        public static int button_details = 0x7f0700a7;
        public static int button_gradient = 0x7f0700a8;
        public static int button_gradient_small = 0x7f0700a9;
        public static int button_gray_rounded = 0x7f0700aa;
        public static int button_orange = 0x7f0700ab;
        public static int button_primary = 0x7f0700ac;
        public static int button_primary_bg = 0x7f0700ad;
        public static int button_purple = 0x7f0700ae;
        public static int button_red = 0x7f0700af;
        public static int button_red_transparent = 0x7f0700b0;
        public static int button_reject = 0x7f0700b1;
        public static int button_rounded = 0x7f0700b2;
        public static int button_secondary = 0x7f0700b3;
        public static int button_secondary_bg = 0x7f0700b4;
        public static int button_white_circle = 0x7f0700b5;
        public static int car = 0x7f0700b6;
        public static int car_info_bg = 0x7f0700b7;
        public static int car_red = 0x7f0700b8;
        public static int car_top = 0x7f0700b9;
        public static int card_balance_gradient = 0x7f0700ba;
        public static int card_gradient = 0x7f0700bb;
        public static int card_header_bg = 0x7f0700bc;
        public static int card_header_bg_delivery = 0x7f0700bd;
        public static int circle_button_bg = 0x7f0700be;
        public static int circle_button_bg_small = 0x7f0700bf;
        public static int circle_gradient = 0x7f0700c0;
        public static int circle_gray = 0x7f0700c1;
        public static int circle_light = 0x7f0700c2;
        public static int circle_white = 0x7f0700c3;
        public static int circle_white_border = 0x7f0700c4;
        public static int circle_white_small = 0x7f0700c5;
        public static int circular_back_button = 0x7f0700c6;
        public static int count_badge = 0x7f0700da;
        public static int dialog_background = 0x7f0700e0;
        public static int driver_card_gradient = 0x7f0700e1;
        public static int driver_premium_bg = 0x7f0700e2;
        public static int edittext_bg = 0x7f0700e3;
        public static int gradient_background_light = 0x7f0700e6;
        public static int header_bg = 0x7f0700e7;
        public static int header_gradient = 0x7f0700e8;
        public static int ic_about = 0x7f0700e9;
        public static int ic_account = 0x7f0700ea;
        public static int ic_active_trip = 0x7f0700eb;
        public static int ic_arrow = 0x7f0700ec;
        public static int ic_back = 0x7f0700ee;
        public static int ic_back_white = 0x7f0700ef;
        public static int ic_block = 0x7f0700f0;
        public static int ic_call = 0x7f0700f1;
        public static int ic_car_logo = 0x7f0700f8;
        public static int ic_car_marker = 0x7f0700f9;
        public static int ic_close = 0x7f0700fc;
        public static int ic_delivery_driver = 0x7f0700fd;
        public static int ic_delivery_profile = 0x7f0700fe;
        public static int ic_delivery_support = 0x7f0700ff;
        public static int ic_driver = 0x7f070100;
        public static int ic_empty_box = 0x7f070101;
        public static int ic_empty_requests = 0x7f070102;
        public static int ic_empty_state = 0x7f070103;
        public static int ic_expand_less = 0x7f070104;
        public static int ic_expand_more = 0x7f070105;
        public static int ic_history = 0x7f070106;
        public static int ic_launcher_background = 0x7f070108;
        public static int ic_launcher_foreground = 0x7f070109;
        public static int ic_logout = 0x7f07010a;
        public static int ic_menu = 0x7f07010e;
        public static int ic_menu_location = 0x7f07010f;
        public static int ic_my_location = 0x7f070114;
        public static int ic_my_trips = 0x7f070115;
        public static int ic_new_requests = 0x7f070116;
        public static int ic_new_requests_background = 0x7f070117;
        public static int ic_new_requests_foreground = 0x7f070118;
        public static int ic_notifications = 0x7f070119;
        public static int ic_offline = 0x7f07011a;
        public static int ic_phone = 0x7f07011b;
        public static int ic_profile = 0x7f07011c;
        public static int ic_profile_default = 0x7f07011d;
        public static int ic_refresh = 0x7f07011e;
        public static int ic_refresh_button = 0x7f07011f;
        public static int ic_search_arrow = 0x7f070120;
        public static int ic_service_notification = 0x7f070122;
        public static int ic_statistics = 0x7f070123;
        public static int ic_support = 0x7f070124;
        public static int ic_taxi_driver = 0x7f070125;
        public static int ic_taxi_profile = 0x7f070126;
        public static int ic_taxi_support = 0x7f070127;
        public static int ic_terms = 0x7f070128;
        public static int ic_trips = 0x7f070129;
        public static int ic_zoom_in = 0x7f07012a;
        public static int ic_zoom_out = 0x7f07012b;
        public static int image_placeholder = 0x7f07012c;
        public static int img1 = 0x7f07012d;
        public static int img2 = 0x7f07012e;
        public static int img3 = 0x7f07012f;
        public static int img4 = 0x7f070130;
        public static int input_background = 0x7f070132;
        public static int logg = 0x7f070133;
        public static int logo_background = 0x7f070134;
        public static int logod = 0x7f070135;
        public static int logod_background = 0x7f070136;
        public static int logout_icon_background = 0x7f070137;
        public static int map_border = 0x7f070143;
        public static int map_gradient_bottom = 0x7f070144;
        public static int map_gradient_overlay = 0x7f070145;
        public static int map_shadow = 0x7f070146;
        public static int menu_item_bg = 0x7f070151;
        public static int pending_circle = 0x7f070185;
        public static int rating_badge = 0x7f070186;
        public static int rejected_circle = 0x7f070187;
        public static int request_header_bg_delivery = 0x7f070188;
        public static int request_header_bg_taxi = 0x7f070189;
        public static int round_button = 0x7f07018a;
        public static int rounded_button_bg = 0x7f07018b;
        public static int search_button_bg = 0x7f07018c;
        public static int service_switch_bg = 0x7f07018d;
        public static int sidebar_bg = 0x7f07018e;
        public static int slanted_container = 0x7f07018f;
        public static int spinner_bg = 0x7f070190;
        public static int stats_bg = 0x7f070191;
        public static int status_accepted = 0x7f070192;
        public static int status_badge = 0x7f070193;
        public static int status_badge_bg = 0x7f070194;
        public static int status_cancelled = 0x7f070195;
        public static int status_completed = 0x7f070196;
        public static int status_dot_online = 0x7f070197;
        public static int status_green_dot = 0x7f070198;
        public static int status_in_progress = 0x7f070199;
        public static int status_pending = 0x7f07019a;
        public static int status_red_dot = 0x7f07019b;
        public static int step_circle = 0x7f07019c;
        public static int switch_background = 0x7f07019d;
        public static int switch_thumb = 0x7f07019e;
        public static int switch_track = 0x7f07019f;
        public static int taxi = 0x7f0701a0;
        public static int upload_circle = 0x7f0701a4;
        public static int user = 0x7f0701a5;
        public static int white_container = 0x7f0701a6;

        private drawable() {}
    }

    public static final class id {
        public static int btnAccept = 0x7f080065;
        public static int btnBack = 0x7f080066;
        public static int btnCall = 0x7f080067;
        public static int btnCallCustomer = 0x7f080068;
        public static int btnCancel = 0x7f080069;
        public static int btnCompleteDelivery = 0x7f08006a;
        public static int btnCompleteTrip = 0x7f08006b;
        public static int btnDecline = 0x7f08006c;
        public static int btnLogin = 0x7f08006d;
        public static int btnLogout = 0x7f08006e;
        public static int btnMarkAsPicked = 0x7f08006f;
        public static int btnMenuDrawer = 0x7f080070;
        public static int btnRefresh = 0x7f080071;
        public static int btnRegister = 0x7f080072;
        public static int btnReject = 0x7f080073;
        public static int btnRetry = 0x7f080074;
        public static int btnSelectCarImage = 0x7f080075;
        public static int btnSelectCarPlate = 0x7f080076;
        public static int btnSelectIdBack = 0x7f080077;
        public static int btnSelectIdFront = 0x7f080078;
        public static int btnSelectLicense = 0x7f080079;
        public static int btnStartTrip = 0x7f08007a;
        public static int btnUpload = 0x7f08007b;
        public static int cardAbout = 0x7f080080;
        public static int cardCall = 0x7f080081;
        public static int cardCustomerInfo = 0x7f080082;
        public static int cardEmail = 0x7f080083;
        public static int cardFAQ = 0x7f080084;
        public static int cardRequest = 0x7f080085;
        public static int cardTerms = 0x7f080086;
        public static int cardWhatsApp = 0x7f080087;
        public static int detailsLayout = 0x7f0800b8;
        public static int drawerLayout = 0x7f0800c9;
        public static int etCarColor = 0x7f0800d9;
        public static int etCarModel = 0x7f0800da;
        public static int etCarName = 0x7f0800db;
        public static int etCarPlateNumber = 0x7f0800dc;
        public static int etConfirmPassword = 0x7f0800dd;
        public static int etName = 0x7f0800de;
        public static int etPassword = 0x7f0800df;
        public static int etPhone = 0x7f0800e0;
        public static int group_history = 0x7f0800fd;
        public static int group_logout = 0x7f0800fe;
        public static int group_profile = 0x7f0800ff;
        public static int group_support = 0x7f080100;
        public static int headerLayout = 0x7f080103;
        public static int ivCarImage = 0x7f08011c;
        public static int ivCarPlate = 0x7f08011d;
        public static int ivEmptyImage = 0x7f08011e;
        public static int ivExpand = 0x7f08011f;
        public static int ivIdBack = 0x7f080120;
        public static int ivIdFront = 0x7f080121;
        public static int ivLicense = 0x7f080122;
        public static int ivLogo = 0x7f080123;
        public static int ivProfileImage = 0x7f080124;
        public static int ivSupportIcon = 0x7f080125;
        public static int llActions = 0x7f080133;
        public static int llActiveDelivery = 0x7f080134;
        public static int llActiveTrip = 0x7f080135;
        public static int llCarInfo = 0x7f080136;
        public static int llDriverInfo = 0x7f080137;
        public static int llEmpty = 0x7f080138;
        public static int llProgressContainer = 0x7f080139;
        public static int llStatus = 0x7f08013a;
        public static int loadingView = 0x7f08013b;
        public static int mapView = 0x7f08013d;
        public static int nav_divider_1 = 0x7f080179;
        public static int nav_divider_2 = 0x7f08017a;
        public static int nav_divider_3 = 0x7f08017b;
        public static int nav_history = 0x7f08017c;
        public static int nav_logout = 0x7f08017d;
        public static int nav_profile = 0x7f08017e;
        public static int nav_support = 0x7f08017f;
        public static int navigationView = 0x7f080180;
        public static int progressBar = 0x7f0801b7;
        public static int progressBarUpdate = 0x7f0801b8;
        public static int rbDelivery = 0x7f0801bd;
        public static int rbTaxi = 0x7f0801be;
        public static int recyclerView = 0x7f0801c0;
        public static int rgDriverType = 0x7f0801c3;
        public static int rootLayout = 0x7f0801c8;
        public static int rvHistory = 0x7f0801cb;
        public static int rvTrips = 0x7f0801cc;
        public static int switchService = 0x7f08020b;
        public static int tabLayout = 0x7f08020c;
        public static int tvActiveDeliveryInfo = 0x7f08023f;
        public static int tvActiveTripInfo = 0x7f080240;
        public static int tvBalance = 0x7f080241;
        public static int tvBlockMessage = 0x7f080242;
        public static int tvBlockReason = 0x7f080243;
        public static int tvCarClass = 0x7f080244;
        public static int tvCarModel = 0x7f080245;
        public static int tvCarNumber = 0x7f080246;
        public static int tvCustomerName = 0x7f080247;
        public static int tvCustomerPhone = 0x7f080248;
        public static int tvCustomerPhoneDetail = 0x7f080249;
        public static int tvDate = 0x7f08024a;
        public static int tvDeliveryAddress = 0x7f08024b;
        public static int tvDeliveryAddressDetail = 0x7f08024c;
        public static int tvDestinationAddress = 0x7f08024d;
        public static int tvDestinationAddressDetail = 0x7f08024e;
        public static int tvDistance = 0x7f08024f;
        public static int tvDriverId = 0x7f080250;
        public static int tvDriverName = 0x7f080251;
        public static int tvDriverPhone = 0x7f080252;
        public static int tvDriverType = 0x7f080253;
        public static int tvDropAddress = 0x7f080254;
        public static int tvDropLocation = 0x7f080255;
        public static int tvDuration = 0x7f080256;
        public static int tvEmptyMessage = 0x7f080257;
        public static int tvError = 0x7f080258;
        public static int tvHeaderBalance = 0x7f080259;
        public static int tvHelp = 0x7f08025a;
        public static int tvIcon = 0x7f08025b;
        public static int tvItems = 0x7f08025c;
        public static int tvItemsDetail = 0x7f08025d;
        public static int tvLogin = 0x7f08025e;
        public static int tvMessage = 0x7f08025f;
        public static int tvName = 0x7f080260;
        public static int tvNotes = 0x7f080261;
        public static int tvNotesDetail = 0x7f080262;
        public static int tvPhone = 0x7f080263;
        public static int tvPickupAddress = 0x7f080264;
        public static int tvPickupAddressDetail = 0x7f080265;
        public static int tvPickupLocation = 0x7f080266;
        public static int tvPrice = 0x7f080267;
        public static int tvProgressText = 0x7f080268;
        public static int tvRating = 0x7f080269;
        public static int tvReason = 0x7f08026a;
        public static int tvRegister = 0x7f08026b;
        public static int tvRequestCount = 0x7f08026c;
        public static int tvServiceStatus = 0x7f08026d;
        public static int tvStatus = 0x7f08026e;
        public static int tvSwitchStatus = 0x7f08026f;
        public static int tvTitle = 0x7f080270;
        public static int tvTitleRequests = 0x7f080271;
        public static int tvTripId = 0x7f080272;
        public static int tvTripsCount = 0x7f080273;
        public static int viewStatusDot = 0x7f08027a;

        private id() {}
    }

    public static final class layout {
        public static int activity_active_delivery = 0x7f0b001c;
        public static int activity_active_trip = 0x7f0b001d;
        public static int activity_blocked = 0x7f0b001e;
        public static int activity_delivery_history = 0x7f0b001f;
        public static int activity_delivery_main = 0x7f0b0020;
        public static int activity_driver_account = 0x7f0b0021;
        public static int activity_login = 0x7f0b0022;
        public static int activity_main = 0x7f0b0023;
        public static int activity_my_trips = 0x7f0b0024;
        public static int activity_pending = 0x7f0b0025;
        public static int activity_register_driver = 0x7f0b0026;
        public static int activity_rejected = 0x7f0b0027;
        public static int activity_splash = 0x7f0b0028;
        public static int activity_support = 0x7f0b0029;
        public static int activity_terms = 0x7f0b002a;
        public static int activity_trip_history = 0x7f0b002b;
        public static int activity_upload_documents = 0x7f0b002c;
        public static int item_delivery_history = 0x7f0b0042;
        public static int item_delivery_request_expanded = 0x7f0b0043;
        public static int item_taxi_request_expanded = 0x7f0b0044;
        public static int item_trip = 0x7f0b0045;
        public static int item_trip_history = 0x7f0b0046;
        public static int nav_header_delivery = 0x7f0b007a;
        public static int nav_header_taxi = 0x7f0b007b;

        private layout() {}
    }

    public static final class menu {
        public static int menu_delivery_drawer = 0x7f0d0000;
        public static int menu_taxi_drawer = 0x7f0d0001;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        public static int ic_new_requests = 0x7f0e0002;
        public static int ic_new_requests_round = 0x7f0e0003;
        public static int logo = 0x7f0e0004;
        public static int logo_foreground = 0x7f0e0005;
        public static int logo_round = 0x7f0e0006;
        public static int logod = 0x7f0e0007;
        public static int logod_foreground = 0x7f0e0008;
        public static int logod_round = 0x7f0e0009;
        public static int logout_icon = 0x7f0e000a;
        public static int logout_icon_foreground = 0x7f0e000b;
        public static int logout_icon_round = 0x7f0e000c;

        private mipmap() {}
    }

    public static final class raw {
        public static int notification_sound = 0x7f100000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;

        private string() {}
    }

    public static final class style {
        public static int ButtonPrimary = 0x7f12011f;
        public static int ButtonSecondary = 0x7f120120;
        public static int CustomDialogTheme = 0x7f120124;
        public static int DialogAnimation = 0x7f120125;
        public static int TextSubtitle = 0x7f12020f;
        public static int TextTitle = 0x7f120210;
        public static int Theme_Meshwardriver = 0x7f12027a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;

        private xml() {}
    }
}
