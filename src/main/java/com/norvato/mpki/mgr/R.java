package com.norvato.mpki.mgr;

public final class R {

    public static final class anim {
        public static final int slide_in_left = 2130968576;
        public static final int slide_out_right = 2130968577;
    }

    public static final class array {
        public static final int ENC_CHOICE = 2131034112;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int textview_color = 2131296256;
    }

    public static final class dimen {
        public static final int actionbar_compat_button_home_width = 2131165186;
        public static final int actionbar_compat_button_width = 2131165185;
        public static final int actionbar_compat_height = 2131165184;
    }

    public static final class drawable {
        public static final int actionbar_shadow = 2130837504;
        public static final int b2 = 2130837505;
        public static final int b5 = 2130837506;
        public static final int battery = 2130837507;
        public static final int cpin = 2130837508;
        public static final int export = 2130837509;
        public static final int full = 2130837510;
        public static final int fullless = 2130837511;
        public static final int half = 2130837512;
        public static final int home_button1 = 2130837513;
        public static final int ic_launcher = 2130837514;
        public static final int icon48x48_1 = 2130837515;
        public static final int icon48x48_2 = 2130837516;
        public static final int importp = 2130837517;
        public static final int in0 = 2130837518;
        public static final int in1 = 2130837519;
        public static final int in2 = 2130837520;
        public static final int in3 = 2130837521;
        public static final int in4 = 2130837522;
        public static final int init = 2130837523;
        public static final int less = 2130837524;
        public static final int lessfull = 2130837525;
        public static final int morehalf = 2130837526;
        public static final int moreless = 2130837527;
        public static final int out0 = 2130837528;
        public static final int out1 = 2130837529;
        public static final int out2 = 2130837530;
        public static final int out4 = 2130837531;
        public static final int phone = 2130837532;
        public static final int reader = 2130837533;
        public static final int road = 2130837534;
        public static final int shell = 2130837535;
    }

    public static final class id {
        public static final int LinearLayout01 = 2131361836;
        public static final int LinearLayout02 = 2131361826;
        public static final int LinearLayout03 = 2131361831;
        public static final int LinearLayout04 = 2131361841;
        public static final int TextView01 = 2131361808;
        public static final int backButton = 2131361862;
        public static final int battImageView = 2131361811;
        public static final int batteryButton = 2131361835;
        public static final int batteryLayout = 2131361834;
        public static final int batteryTextView01 = 2131361837;
        public static final int batteryTextView02 = 2131361838;
        public static final int batterytextView = 2131361809;
        public static final int btaddress = 2131361856;
        public static final int exportButton = 2131361830;
        public static final int exportLayout = 2131361829;
        public static final int exportTextView01 = 2131361832;
        public static final int exportTextView02 = 2131361833;
        public static final int frameLayout1 = 2131361792;
        public static final int fwTextView = 2131361799;
        public static final int fwTextView02 = 2131361800;
        public static final int iconFileMgrView = 2131361844;
        public static final int imageButton = 2131361847;
        public static final int imageButton1 = 2131361821;
        public static final int imageButton3 = 2131361825;
        public static final int imageView1 = 2131361816;
        public static final int imageView2 = 2131361815;
        public static final int imageView3 = 2131361814;
        public static final int importLayout = 2131361824;
        public static final int importTextView01 = 2131361827;
        public static final int importTextView02 = 2131361828;
        public static final int linearLayout1 = 2131361795;
        public static final int linearLayout2 = 2131361798;
        public static final int linearLayout3 = 2131361794;
        public static final int menuMsg = 2131361850;
        public static final int menuTitle = 2131361849;
        public static final int msg_showbar = 2131361852;
        public static final int myView = 2131361854;
        public static final int myView2 = 2131361855;
        public static final int newPINEditView = 2131361805;
        public static final int new_PIN_view = 2131361804;
        public static final int new_pinCfmEditView = 2131361807;
        public static final int newpin_retry_view = 2131361806;
        public static final int nextbutton = 2131361851;
        public static final int okbutton1 = 2131361863;
        public static final int oldPINEditText = 2131361803;
        public static final int old_PIN_view = 2131361802;
        public static final int panelLayout = 2131361846;
        public static final int panelLayout2 = 2131361848;
        public static final int path = 2131361817;
        public static final int pinButton = 2131361840;
        public static final int pinLayout = 2131361839;
        public static final int pinTextView01 = 2131361842;
        public static final int pinTextView02 = 2131361843;
        public static final int readername = 2131361859;
        public static final int scrollView1 = 2131361819;
        public static final int searchLayout = 2131361820;
        public static final int searchtextView1 = 2131361822;
        public static final int searchtextView2 = 2131361823;
        public static final int swProgressBar = 2131361793;
        public static final int swTextView = 2131361796;
        public static final int swTextView02 = 2131361797;
        public static final int textFileMgrView = 2131361845;
        public static final int textLine1 = 2131361858;
        public static final int textLine2 = 2131361861;
        public static final int textLine4 = 2131361864;
        public static final int textReadername = 2131361860;
        public static final int textView1 = 2131361801;
        public static final int textView2 = 2131361813;
        public static final int textView3 = 2131361812;
        public static final int textView4 = 2131361810;
        public static final int textView7 = 2131361818;
        public static final int text_btaddr = 2131361857;
        public static final int viewFlipper1 = 2131361853;
    }

    public static final class layout {
        public static final int about_dialog = 2130903040;
        public static final int alert_dialog_text_entry = 2130903041;
        public static final int battery = 2130903042;
        public static final int btform = 2130903043;
        public static final int file = 2130903044;
        public static final int home = 2130903045;
        public static final int list_item_icon_text = 2130903046;
        public static final int menu_item = 2130903047;
        public static final int progressbar_s = 2130903048;
        public static final int setmain = 2130903049;
    }

    public static final class string {
        public static final int BLUETOOTH_FAILED_MSG = 2131099689;
        public static final int CANCEL = 2131099688;
        public static final int CANCEL_BT_STARTUP_MSG = 2131099682;
        public static final int CLR_SETTING = 2131099670;
        public static final int DRAW_MSG = 2131099691;
        public static final int EXPORTING_MSG = 2131099669;
        public static final int EXPORT_FAILED = 2131099667;
        public static final int EXPORT_SUCCESS = 2131099668;
        public static final int FILE_NOT_EXIST_MSG = 2131099674;
        public static final int IMPORT_FAILED_MSG = 2131099673;
        public static final int IMPORT_FINISH_MSG = 2131099665;
        public static final int IMPORT_FINISH_PAIR_FAILED_MSG = 2131099680;
        public static final int IMPORT_MSG = 2131099664;
        public static final int IMPORT_PRE_CONFIRM_MSG = 2131099683;
        public static final int INIT_FAILED_MSG = 2131099678;
        public static final int INIT_FAIL_TITLE = 2131099677;
        public static final int INIT_MSG = 2131099663;
        public static final int INIT_OK_MSG = 2131099675;
        public static final int INIT_OK_TITLE = 2131099676;
        public static final int INIT_TITLE = 2131099662;
        public static final int INIT_WAIT_TITLE = 2131099679;
        public static final int MSG_BATT_U_CANCEL = 2131099764;
        public static final int MSG_COPYRIGHT = 2131099767;
        public static final int MSG_DEVICE_NOT_FOUND = 2131099700;
        public static final int MSG_ENTER_PAIRING_PIN = 2131099695;
        public static final int MSG_FILEMGR_CLICK = 2131099733;
        public static final int MSG_FILEMGR_EXPORT_SELECT = 2131099731;
        public static final int MSG_FILEMGR_LONGPRESS = 2131099732;
        public static final int MSG_FILEMGR_SELECT = 2131099730;
        public static final int MSG_MENU_BATTERY = 2131099711;
        public static final int MSG_MENU_BTSTARTUP = 2131099716;
        public static final int MSG_MENU_EXPORT = 2131099709;
        public static final int MSG_MENU_EXPORT_AS_DEFAULT_PATH = 2131099705;
        public static final int MSG_MENU_IMPORT = 2131099702;
        public static final int MSG_MENU_IMPORT_AS_DEFAULT_PATH = 2131099703;
        public static final int MSG_MENU_NO_FILE_IMPORT = 2131099707;
        public static final int MSG_MENU_PIN = 2131099713;
        public static final int MSG_PAIRING_FAILED = 2131099697;
        public static final int MSG_PAIRING_START = 2131099698;
        public static final int MSG_PIN = 2131099735;
        public static final int MSG_PIN_CHANGE_FAILED = 2131099754;
        public static final int MSG_PIN_CHANGE_OK = 2131099753;
        public static final int MSG_PIN_CHANGE_PROGRESS = 2131099752;
        public static final int MSG_PIN_EMPTY = 2131099746;
        public static final int MSG_PIN_LENGTH_WRONG = 2131099750;
        public static final int MSG_PIN_NOTMATCH = 2131099744;
        public static final int MSG_PIN_WRONG = 2131099748;
        public static final int MSG_QUERYING = 2131099763;
        public static final int MSG_QUERY_FAILED = 2131099765;
        public static final int MSG_QUERY_OTH_CONNECTED = 2131099766;
        public static final int MSG_SBATTERY_CONN_FAILED = 2131099729;
        public static final int MSG_SBATTERY_QUERY = 2131099726;
        public static final int MSG_SBATTERY_QUERY_FAILED = 2131099727;
        public static final int MSG_SBATTERY_QUERY_RES = 2131099728;
        public static final int MSG_SD_NOT_READY = 2131099756;
        public static final int MSG_SETMENU_LENWRONG = 2131099724;
        public static final int MSG_TRY_FIND_BT = 2131099717;
        public static final int NOT_INIT_MSG = 2131099660;
        public static final int NOT_INIT_TITLE = 2131099661;
        public static final int NO_BT_FOUND = 2131099671;
        public static final int NO_FILE_MGR_MSG = 2131099672;
        public static final int OK = 2131099687;
        public static final int PIN_REQUIRED_MSG = 2131099694;
        public static final int PROG_STEP1_TITLE = 2131099692;
        public static final int PROG_STEP2_TITLE = 2131099693;
        public static final int SCREADER_OPEN_MSG = 2131099666;
        public static final int TITLE_PAIRING_FAILED = 2131099696;
        public static final int TTL_BACK_BTN = 2131099761;
        public static final int TTL_BATTERY_QUERY = 2131099725;
        public static final int TTL_COMFIRM = 2131099734;
        public static final int TTL_DEVICE_NOT_FOUND = 2131099699;
        public static final int TTL_DRAW_MSG = 2131099690;
        public static final int TTL_FILE_CANNOT_READ = 2131099768;
        public static final int TTL_FW_VER = 2131099759;
        public static final int TTL_IMPORT_PRE_CONFIRM = 2131099684;
        public static final int TTL_MENU_BATTERY = 2131099710;
        public static final int TTL_MENU_BTSTARTUP = 2131099715;
        public static final int TTL_MENU_EXPORT = 2131099708;
        public static final int TTL_MENU_IMEX_NO_FILE_SELECT = 2131099704;
        public static final int TTL_MENU_IMPORT = 2131099701;
        public static final int TTL_MENU_NO_FILE_IMPORT = 2131099706;
        public static final int TTL_MENU_PIN = 2131099712;
        public static final int TTL_MENU_TITLE = 2131099714;
        public static final int TTL_NEWPIN = 2131099737;
        public static final int TTL_NEWPIN_HINT = 2131099740;
        public static final int TTL_NEWPIN_RETYPE = 2131099738;
        public static final int TTL_NEWPIN_RETYPE_HINT = 2131099741;
        public static final int TTL_OLDPIN = 2131099736;
        public static final int TTL_OLDPIN_HINT = 2131099739;
        public static final int TTL_OPT_ENC_SETTING = 2131099659;
        public static final int TTL_PIN_CHANGE_ENTRY = 2131099742;
        public static final int TTL_PIN_CHANGE_PROGRESS = 2131099751;
        public static final int TTL_PIN_EMPTY = 2131099745;
        public static final int TTL_PIN_LENGTH_WRONG = 2131099749;
        public static final int TTL_PIN_NOTMATCH = 2131099743;
        public static final int TTL_PIN_WRONG = 2131099747;
        public static final int TTL_SD_NOT_READY = 2131099755;
        public static final int TTL_SEL_BTN = 2131099762;
        public static final int TTL_SETMENU_ADDR = 2131099718;
        public static final int TTL_SETMENU_BTN = 2131099722;
        public static final int TTL_SETMENU_NAME = 2131099719;
        public static final int TTL_SETMENU_PIN_HINT = 2131099723;
        public static final int TTL_SETMENU_TITLE = 2131099721;
        public static final int TTL_SETMENU_USRPIN = 2131099720;
        public static final int TTL_SFT_VER = 2131099757;
        public static final int TTL_SW_VER = 2131099758;
        public static final int TTL_UPIN_ENTRY = 2131099760;
        public static final int TURN_ON_READER_PAIRING_MSG = 2131099681;
        public static final int app_name = 2131099658;
        public static final int cancel_msg = 2131099652;
        public static final int findbtform_title = 2131099648;
        public static final int foundbtlistdlg_title = 2131099650;
        public static final int no = 2131099686;
        public static final int pairing_msg = 2131099657;
        public static final int searchagain_msg = 2131099651;
        public static final int selprefdlg_title = 2131099649;
        public static final int toast_notfound_msg = 2131099655;
        public static final int try_again_msg = 2131099653;
        public static final int try_msg = 2131099654;
        public static final int tryagain_dlg_title = 2131099656;
        public static final int yes = 2131099685;
    }

    public static final class style {
        public static final int msg_enabled_style = 2131230720;
        public static final int ttl_enabled_style = 2131230721;
    }
}
