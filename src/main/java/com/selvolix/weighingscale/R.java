package com.selvolix.weighingscale;

public final class R {
    private R() {}
    public static final class array {
        private array() {}

        public static int parity_stop_array = 2130903040;
    }
    public static final class color {
        private color() {}

        public static int background = 2131099677;
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int customer_background = 2131099699;
        public static int customer_price = 2131099700;
        public static int customer_text = 2131099701;
        public static int error = 2131099744;
        public static int ic_launcher_background = 2131099751;
        public static int info = 2131099752;
        public static int on_background = 2131100406;
        public static int on_primary = 2131100407;
        public static int on_secondary = 2131100408;
        public static int on_surface = 2131100409;
        public static int primary = 2131100410;
        public static int primary_variant = 2131100419;
        public static int secondary = 2131100422;
        public static int secondary_variant = 2131100427;
        public static int success = 2131100428;
        public static int surface = 2131100429;
        public static int warning = 2131100440;
        public static int weight_error = 2131100441;
        public static int weight_stable = 2131100442;
        public static int weight_unstable = 2131100443;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_arrow_back = 2131230854;
        public static int ic_launcher_foreground = 2131230865;
        public static int ic_sync = 2131230874;
        public static int ic_usb = 2131230875;
    }
    public static final class id {
        private id() {}

        public static int ad_banner_container = 2131296323;
        public static int ad_indicator_container = 2131296324;
        public static int autoDetectDrawerButton = 2131296340;
        public static int btnAutoTest = 2131296348;
        public static int btnCheckCashDrawer = 2131296349;
        public static int btnCheckCustomerDisplay = 2131296350;
        public static int btnClearCustomerDisplay = 2131296351;
        public static int btnClearLog = 2131296352;
        public static int btnConnect = 2131296353;
        public static int btnConnectPrinter = 2131296354;
        public static int btnDetectAlipay = 2131296355;
        public static int btnDisconnect = 2131296356;
        public static int btnDisconnectPrinter = 2131296357;
        public static int btnInitPrinter = 2131296358;
        public static int btnManualTest = 2131296359;
        public static int btnOpenDrawerDiagnosis = 2131296360;
        public static int btnOpenDrawerPrinterTest = 2131296361;
        public static int btnOpenDrawerSerialTest = 2131296362;
        public static int btnOpenDrawerViaPrinter = 2131296363;
        public static int btnOpenUsbDiagnosis = 2131296364;
        public static int btnRefresh = 2131296365;
        public static int btnScanCashDrawer = 2131296366;
        public static int btnScanDevices = 2131296367;
        public static int btnScanUsbDevices = 2131296368;
        public static int btnScanUsbPrinters = 2131296369;
        public static int btnStartDiagnosis = 2131296370;
        public static int btnTestAlipayPayment = 2131296371;
        public static int btnTestCH340 = 2131296372;
        public static int btnTestCashDrawer = 2131296373;
        public static int btnTestCustomerDisplay = 2131296374;
        public static int btnTestOpenDrawer = 2131296375;
        public static int btnTestPrinter = 2131296376;
        public static int btnTestReceipt = 2131296377;
        public static int btnTestTTY = 2131296378;
        public static int btnTestUsbPrinter = 2131296379;
        public static int btnTestVFDScreen = 2131296380;
        public static int btn_save = 2131296381;
        public static int btn_sync_now = 2131296382;
        public static int btn_test_connection = 2131296383;
        public static int captureButton = 2131296386;
        public static int captureSwitch = 2131296387;
        public static int clearButton = 2131296399;
        public static int connectButton = 2131296410;
        public static int connectionTypeSpinner = 2131296411;
        public static int content_container = 2131296416;
        public static int copyButton = 2131296419;
        public static int customer_display_root = 2131296425;
        public static int deepDiagnosticWizardButton = 2131296431;
        public static int deviceListView = 2131296439;
        public static int disconnectButton = 2131296446;
        public static int drawerDeviceList = 2131296454;
        public static int enumerateUsbDevicesButton = 2131296468;
        public static int etAlipayAmount = 2131296469;
        public static int etCashDrawerBaud = 2131296470;
        public static int etCashDrawerPort = 2131296471;
        public static int etPrinterIp = 2131296472;
        public static int etPrinterPort = 2131296473;
        public static int etVFDDisplay = 2131296474;
        public static int et_server_url = 2131296475;
        public static int exportButton = 2131296479;
        public static int image_payment_qr = 2131296519;
        public static int ipInput = 2131296525;
        public static int labelPrinterButton = 2131296531;
        public static int labelPrinterDeviceList = 2131296532;
        public static int payment_container = 2131296643;
        public static int portInput = 2131296649;
        public static int progressBar = 2131296653;
        public static int progress_bar = 2131296654;
        public static int rbNative = 2131296659;
        public static int rbUsb = 2131296660;
        public static int refreshButton = 2131296662;
        public static int refreshUsbButton = 2131296663;
        public static int rgConnectionType = 2131296666;
        public static int scanButton = 2131296677;
        public static int scanUsbButton = 2131296678;
        public static int scrollLog = 2131296683;
        public static int scrollLogView = 2131296684;
        public static int scrollUsbLog = 2131296685;
        public static int scrollView = 2131296686;
        public static int selectDrawerUsbDeviceButton = 2131296698;
        public static int selectLabelPrinterButton = 2131296699;
        public static int showDrawerDiagnosticsButton = 2131296705;
        public static int spDevice = 2131296715;
        public static int spPort = 2131296716;
        public static int spinnerBaud = 2131296719;
        public static int spinnerParity = 2131296720;
        public static int spinnerPort = 2131296721;
        public static int statusText = 2131296737;
        public static int systemInfoText = 2131296742;
        public static int testAllBaudRatesButton = 2131296757;
        public static int testAllButton = 2131296758;
        public static int testAllDrawerCommandsButton = 2131296759;
        public static int testBarcodeButton = 2131296760;
        public static int testCashDrawerButton = 2131296761;
        public static int testCashDrawerSerialButton = 2131296762;
        public static int testDrawerButton = 2131296763;
        public static int testESCPOSButton = 2131296764;
        public static int testGpioDirectButton = 2131296765;
        public static int testLabelButton = 2131296766;
        public static int testLogText = 2131296767;
        public static int testLogView = 2131296768;
        public static int testPrinter80Button = 2131296769;
        public static int testPrinterButton = 2131296770;
        public static int testQrcodeButton = 2131296771;
        public static int testRawButton = 2131296772;
        public static int testReceiptButton = 2131296773;
        public static int testSerialButton = 2131296774;
        public static int testSerialPortButton = 2131296775;
        public static int testTSPLButton = 2131296776;
        public static int testTextButton = 2131296777;
        public static int testUsbDirectButton = 2131296778;
        public static int testXprinterT361UButton = 2131296779;
        public static int text_ad_banner = 2131296787;
        public static int text_change_amount = 2131296788;
        public static int text_member_info = 2131296792;
        public static int text_payment_type = 2131296793;
        public static int text_price = 2131296794;
        public static int text_product_name = 2131296795;
        public static int text_quantity = 2131296796;
        public static int text_store_name = 2131296797;
        public static int text_total_amount = 2131296798;
        public static int text_weight = 2131296799;
        public static int text_welcome = 2131296800;
        public static int toolbar = 2131296812;
        public static int tvAlipayDeviceStatus = 2131296824;
        public static int tvCashDrawerStatus = 2131296825;
        public static int tvConnectionStatus = 2131296826;
        public static int tvCustomerDisplayPreview = 2131296827;
        public static int tvCustomerDisplayStatus = 2131296828;
        public static int tvDeviceList = 2131296829;
        public static int tvLog = 2131296830;
        public static int tvPrinterStatus = 2131296831;
        public static int tvScaleData = 2131296832;
        public static int tvUsbDevices = 2131296833;
        public static int tvUsbPrinterList = 2131296834;
        public static int tv_branch_id = 2131296835;
        public static int tv_device_id = 2131296836;
        public static int tv_last_sync_time = 2131296837;
        public static int tv_pending_orders = 2131296838;
        public static int tv_sync_status = 2131296839;
        public static int usbDeviceSpinner = 2131296844;
        public static int usbLogText = 2131296845;
        public static int usbSnifferButton = 2131296846;
    }
    public static final class layout {
        private layout() {}

        public static int activity_cash_drawer_diagnosis = 2131492892;
        public static int activity_cash_drawer_printer_test = 2131492893;
        public static int activity_cash_drawer_serial_test = 2131492894;
        public static int activity_customer_display = 2131492895;
        public static int activity_debug = 2131492896;
        public static int activity_device_enumeration_test = 2131492897;
        public static int activity_label_printer_test = 2131492898;
        public static int activity_sync_settings = 2131492899;
        public static int activity_usb_device_diagnosis = 2131492900;
        public static int activity_usb_sniffer = 2131492901;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }
    public static final class string {
        private string() {}

        public static int add_to_cart = 2131755035;
        public static int app_name = 2131755037;
        public static int change = 2131755052;
        public static int clear_cart = 2131755056;
        public static int currency_symbol = 2131755060;
        public static int customer_display = 2131755061;
        public static int delete = 2131755064;
        public static int empty_cart = 2131755066;
        public static int key_passthrough_desc = 2131755077;
        public static int kg_unit = 2131755078;
        public static int main_display = 2131755151;
        public static int no_scale_data = 2131755237;
        public static int pay_success = 2131755246;
        public static int payment = 2131755247;
        public static int price = 2131755248;
        public static int quantity = 2131755249;
        public static int scale_connected = 2131755252;
        public static int scale_disconnected = 2131755253;
        public static int scale_stable = 2131755254;
        public static int scale_unstable = 2131755255;
        public static int settle_accounts = 2131755261;
        public static int subtotal = 2131755265;
        public static int total_amount = 2131755271;
        public static int weight = 2131755272;
        public static int welcome = 2131755273;
    }
    public static final class style {
        private style() {}

        public static int Theme_SelvoLix = 2131821172;
        public static int Theme_SelvoLix_Customer = 2131821173;
    }
    public static final class xml {
        private xml() {}

        public static int device_filter = 2131951616;
        public static int file_paths = 2131951617;
        public static int key_passthrough_accessibility = 2131951618;
    }
}
