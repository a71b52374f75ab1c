package com.torbera.usbfilemanager;

public final class R {
  public static final class color {
    public static int black = 0x7f060046;

    public static int bottomNavigationBackground = 0x7f060052;

    public static int bottomNavigationSelectedColor = 0x7f060053;

    public static int bottomNavigationTextColor = 0x7f060054;

    public static int bottomNavigationTintColor = 0x7f060055;

    public static int btnDisabledColor = 0x7f060060;

    public static int btnDisabledTextColor = 0x7f060061;

    public static int btnEnabledColor = 0x7f060062;

    public static int btnEnabledTextColor = 0x7f060063;

    public static int checkbox_text_color = 0x7f06006d;

    public static int checkbox_tint_color = 0x7f06006e;

    public static int colorAccent = 0x7f06007f;

    public static int colorHeader = 0x7f060080;

    public static int colorMidTone = 0x7f060081;

    public static int colorPrimary = 0x7f060082;

    public static int colorPrimaryDark = 0x7f060083;

    public static int contentBodyColor = 0x7f06008f;

    public static int contentTextColor = 0x7f060090;

    public static int darkTextColor = 0x7f060093;

    public static int designMainColor = 0x7f06009c;

    public static int frutorial_title = 0x7f0600e0;

    public static int iconColor = 0x7f0600fc;

    public static int inDialogBtnDisabledColor = 0x7f0600fd;

    public static int inDialogBtnDisabledTextColor = 0x7f0600fe;

    public static int inDialogBtnEnabledColor = 0x7f0600ff;

    public static int inDialogBtnEnabledTextColor = 0x7f060100;

    public static int miniDescription = 0x7f060450;

    public static int miniTitle = 0x7f060451;

    public static int my_text_color = 0x7f0604ae;

    public static int out_date_dialog_bg_color = 0x7f0604b3;

    public static int out_date_dialog_btn_bg_color = 0x7f0604b4;

    public static int out_date_dialog_btn_txt_color = 0x7f0604b5;

    public static int out_date_dialog_shadow_color = 0x7f0604b6;

    public static int out_date_dialog_text_color = 0x7f0604b7;

    public static int primaryTextColor = 0x7f0604c2;

    public static int spinner_text_color = 0x7f0604e3;

    public static int statusBarColor = 0x7f0604e4;

    public static int textColorPrimary = 0x7f0604ed;

    public static int textColorSecondary = 0x7f0604ee;

    public static int white = 0x7f060507;

    public static int whiteBodyColor = 0x7f060508;

    public static int whiteTextColor = 0x7f060509;
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 0x7f070051;

    public static int activity_vertical_margin = 0x7f070052;

    public static int bodyTextSize = 0x7f0700a6;

    public static int card_margin = 0x7f0700a9;

    public static int fab_margin = 0x7f07017d;

    public static int frutorial_title = 0x7f070181;

    public static int largeHeaderTextSize = 0x7f0701b7;

    public static int nav_header_height = 0x7f07060c;

    public static int nav_header_vertical_spacing = 0x7f07060d;

    public static int normalPadding = 0x7f07060f;

    public static int smallBodyTextSize = 0x7f07069c;

    public static int smallHeaderTextSize = 0x7f07069d;
  }

  public static final class drawable {
    public static int bg_popup_menu = 0x7f0800c6;

    public static int brand_black = 0x7f080160;

    public static int brand_white = 0x7f080161;

    public static int btn_drawable = 0x7f080178;

    public static int button_text = 0x7f08017f;

    public static int custom_spinner_background = 0x7f0801a7;

    public static int gold = 0x7f08022a;

    public static int ic_add = 0x7f08024c;

    public static int ic_file = 0x7f08025d;

    public static int ic_folder = 0x7f08025e;

    public static int ic_menu = 0x7f080267;

    public static int ic_partition = 0x7f08026e;

    public static int ic_usb_disabled = 0x7f080279;

    public static int ic_usb_enabled = 0x7f08027a;

    public static int ic_video = 0x7f08027b;

    public static int logo = 0x7f08028b;

    public static int mask = 0x7f0802af;

    public static int mask2 = 0x7f0802b0;
  }

  public static final class id {
    public static int app_bar = 0x7f0a0086;

    public static int appodealBannerView = 0x7f0a00a0;

    public static int appodealMRecView = 0x7f0a00a1;

    public static int appodealNativeView = 0x7f0a00a2;

    public static int banner_card_view = 0x7f0a00b6;

    public static int btnCreate = 0x7f0a0132;

    public static int btnEject = 0x7f0a0135;

    public static int btnPick = 0x7f0a013c;

    public static int btn_create_img = 0x7f0a0143;

    public static int btn_detect_sdcard = 0x7f0a0144;

    public static int btn_grant_su = 0x7f0a0148;

    public static int btn_more = 0x7f0a014b;

    public static int btn_pick_img = 0x7f0a014d;

    public static int card_filemanager = 0x7f0a015e;

    public static int card_open_file_system = 0x7f0a0160;

    public static int coins_layout = 0x7f0a0187;

    public static int filesRecycleView = 0x7f0a0257;

    public static int filesView = 0x7f0a0258;

    public static int fragment_container_view = 0x7f0a026d;

    public static int gl_ve = 0x7f0a0279;

    public static int gl_vs = 0x7f0a027a;

    public static int ib_help = 0x7f0a02bd;

    public static int ib_star = 0x7f0a02be;

    public static int image = 0x7f0a02d2;

    public static int iv_gold = 0x7f0a03ed;

    public static int iv_plus = 0x7f0a03f1;

    public static int iv_usb_image = 0x7f0a03f3;

    public static int mainLayout = 0x7f0a0424;

    public static int mainView = 0x7f0a0425;

    public static int main_view = 0x7f0a0429;

    public static int menuItem_change_path = 0x7f0a0506;

    public static int menuItem_create_dir = 0x7f0a0507;

    public static int menuItem_delete = 0x7f0a0508;

    public static int menuItem_export_file = 0x7f0a0509;

    public static int menuItem_import_directory = 0x7f0a050a;

    public static int menuItem_import_file = 0x7f0a050b;

    public static int menuItem_rename = 0x7f0a050c;

    public static int menuItem_select_all = 0x7f0a050d;

    public static int menu_rename_partition = 0x7f0a050f;

    public static int mode_layout = 0x7f0a0515;

    public static int mode_spinner = 0x7f0a0516;

    public static int mrec_card_view = 0x7f0a0525;

    public static int partitionGrid = 0x7f0a0598;

    public static int partitionsView = 0x7f0a0599;

    public static int progressView = 0x7f0a05ce;

    public static int sdcard_info_layout = 0x7f0a0609;

    public static int textViewUser = 0x7f0a06a9;

    public static int text_name = 0x7f0a06ae;

    public static int text_size = 0x7f0a06af;

    public static int text_type = 0x7f0a06b2;

    public static int toolbar = 0x7f0a06c7;

    public static int tvNoDevice = 0x7f0a06e5;

    public static int tvNoPartitions = 0x7f0a06e6;

    public static int tvPleaseWait = 0x7f0a06e7;

    public static int tv_coins = 0x7f0a06f3;

    public static int tv_mode_title = 0x7f0a0700;

    public static int tv_no_device = 0x7f0a0702;

    public static int tv_path = 0x7f0a0704;

    public static int tv_rw_mode = 0x7f0a0705;

    public static int tv_rw_mode_title = 0x7f0a0706;

    public static int tv_se_stat = 0x7f0a0707;

    public static int tv_se_stat_title = 0x7f0a0708;

    public static int tv_title = 0x7f0a070b;

    public static int tv_usb_name = 0x7f0a070e;

    public static int tv_usb_name_title = 0x7f0a070f;

    public static int tv_usb_size = 0x7f0a0710;

    public static int tv_usb_size_title = 0x7f0a0711;

    public static int usb_info_layout = 0x7f0a071a;
  }

  public static final class layout {
    public static int activity_main = 0x7f0d0020;

    public static int content_main = 0x7f0d00ff;

    public static int fragment_file_manager = 0x7f0d0133;

    public static int fragment_fs_viewer = 0x7f0d0134;

    public static int fragment_main = 0x7f0d0135;

    public static int group_file_storage = 0x7f0d0136;

    public static int partition_grid_item = 0x7f0d021e;
  }

  public static final class menu {
    public static int file_menu_items = 0x7f0f0001;

    public static int partition_context_menu = 0x7f0f0003;
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100006;

    public static int ic_launcher_background = 0x7f100007;

    public static int ic_launcher_foreground = 0x7f100008;

    public static int ic_launcher_round = 0x7f100009;
  }

  public static final class string {
    public static int admob_app_id = 0x7f130023;

    public static int admob_banner_id = 0x7f130024;

    public static int admob_interstitial_id = 0x7f130025;

    public static int admob_rewarded_id = 0x7f130026;

    public static int admob_rewarded_interstitial_id = 0x7f130027;

    public static int app_name = 0x7f13003a;

    public static int appodealKey = 0x7f13004c;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f1300e4;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f1300e5;

    public static int default_web_client_id = 0x7f13012c;

    public static int firebase_database_url = 0x7f1301d5;

    public static int gcm_defaultSenderId = 0x7f1301e2;

    public static int google_api_key = 0x7f1301e6;

    public static int google_app_id = 0x7f1301e7;

    public static int google_crash_reporting_api_key = 0x7f1301e8;

    public static int google_storage_bucket = 0x7f1301e9;

    public static int project_id = 0x7f13036f;

    public static int web_client_id = 0x7f1304b3;
  }

  public static final class style {
    public static int AppTheme = 0x7f14000c;

    public static int AppTheme_AppBarOverlay = 0x7f14000d;

    public static int AppTheme_NoActionBar = 0x7f14000e;

    public static int AppTheme_PopupMenu = 0x7f14000f;

    public static int AppTheme_PopupOverlay = 0x7f140010;

    public static int MyDialogTheme = 0x7f1401af;

    public static int Theme_App_Starting = 0x7f140319;

    public static int parent = 0x7f1406b3;

    public static int parent_contentLayout = 0x7f1406b4;

    public static int viewParent = 0x7f1406c8;

    public static int viewParent_headerText = 0x7f1406c9;
  }

  public static final class xml {
    public static int backup_rules = 0x7f160001;

    public static int data_extraction_rules = 0x7f160003;

    public static int file_paths = 0x7f160005;

    public static int network_security_config = 0x7f16000d;
  }
}
