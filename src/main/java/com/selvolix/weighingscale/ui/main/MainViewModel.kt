/*
 * Holds the cashier screen's state and connects the device layer to it. On creation it loads
 * settings and data from the offline repository, rebuilds devices and the scale link from those
 * settings, then tries a remembered login. Most UI state sits in one MainUiState flow that is
 * replaced with copy. Weight, login, deliveries and stock each have their own flow, so they can
 * change without rebuilding that snapshot. Scans reach a MainBarcodeHandler set as the device
 * manager's callback. updateSettings re-runs device and scale setup only when the settings they
 * depend on change.
 */
package com.selvolix.weighingscale.ui.main

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvolix.weighingscale.MainActivity
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.FeatureFlags
import com.selvolix.weighingscale.data.model.InventoryLogItem
import com.selvolix.weighingscale.data.model.StoreStockItem
import com.selvolix.weighingscale.data.model.StoreStockStats
import com.selvolix.weighingscale.data.model.ProductCategory
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager
import com.selvolix.weighingscale.data.model.RoundingType
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.remote.SyncManager
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.service.AppLogCollector
import com.selvolix.weighingscale.service.ConnectionType
import com.selvolix.weighingscale.service.DeviceConfig
import com.selvolix.weighingscale.service.DeliveryService
import com.selvolix.weighingscale.service.DeviceManager
import com.selvolix.weighingscale.service.PrinterConfig
import com.selvolix.weighingscale.service.PrinterType
import com.selvolix.weighingscale.service.WeighingPOSManager
import com.selvolix.weighingscale.ui.pages.DeliveryOrder
import com.selvolix.weighingscale.util.LoginCredentialCipher
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 解析 "yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm:ss" 格式为毫秒值（取前 10 位日期，按本地时区） */
internal fun parseDateString(s: String?): Long? {
    // Null, empty and whitespace-only input gives null, not an exception.
    if (s.isNullOrBlank()) return null
    // Any failure gives null, including input shorter than ten characters, where substring throws
    // before parsing.
    return try {
        // Only the first ten characters are parsed, so a value with a time part loses it and maps
        // to midnight of that day in the device's default time zone.
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .parse(s.substring(0, 10))?.time
    } catch (_: Exception) { null }
}

/** 设置中的设备：打印机在设备管理里选了 VID/PID 走 USB，否则走网络地址；未启用为 null */
internal fun CashierSettings.deviceConfig() = DeviceConfig(
    receiptPrinter = if (!receiptPrinterEnabled) null else printerConfig(PrinterType.ESCPOS, receiptPrinterVid, receiptPrinterPid,
        receiptPrinterName, receiptPrinterIp, receiptPrinterPort),
    labelPrinter = if (!labelPrinterEnabled) null else printerConfig(PrinterType.TSCLIB, labelPrinterVid, labelPrinterPid,
        labelPrinterName, labelPrinterIp, labelPrinterPort),
    cashDrawerEnabled = cashDrawerEnabled, customerDisplayEnabled = customerDisplayEnabled,
)

/**
 * USB is chosen only when both ids are positive. For example, vid 0 with pid 1234 still gives a
 * network printer with the stored address and port, and the ids are not passed on.
 */
private fun printerConfig(type: PrinterType, vid: Int, pid: Int, name: String, ip: String, port: Int) =
    if (vid > 0 && pid > 0) PrinterConfig(type, ConnectionType.USB, vid, pid, name)
    else PrinterConfig(type, ConnectionType.NETWORK, printerName = name, ipAddress = ip, port = port)

/**
 * 收银主界面 ViewModel：登录会话、本地数据、设备与扫码分发；各业务流程见 MainViewModel*.kt 与 *Block.kt。
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    // This is an instance property, not a compile-time constant. It is the log tag for every
    // message written here.
    val TAG = "MainViewModel"
    val context: Context get() = getApplication()
    val networkClient = NetworkClient.getInstance(application)
    val offlineRepository = OfflineRepository.getInstance(application)
    val deviceManager = DeviceManager.getInstance(application)

    // The only writer of screen state. Updates go through update with copy, so concurrent writers
    // from IO coroutines do not lose each other's changes.
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // Switched to true by online or offline login and back to false by logout; the UI decides
    // between the login page and the cashier screen from it.
    internal val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()
    internal val _autoLoginNotice = MutableStateFlow("")
    val autoLoginNotice: StateFlow<String> = _autoLoginNotice.asStateFlow()
    // Set to true before a remembered login starts, so the login page can show that one is in
    // progress.
    internal val _autoLoggingIn = MutableStateFlow(false)
    val autoLoggingIn: StateFlow<Boolean> = _autoLoggingIn.asStateFlow()
    // True only when remembered credentials were found at startup; clearRememberedLogin resets it.
    internal val _rememberedLoginAvailable = MutableStateFlow(false)
    val rememberedLoginAvailable: StateFlow<Boolean> = _rememberedLoginAvailable.asStateFlow()

    val deliveryService = DeliveryService.getInstance(application)
    /** 离线上传队列：创建时读回上次未传完的任务并上传 */
    val enhancedSyncManager = EnhancedSyncManager.getInstance(application)
    // Delivery orders and store stock are kept outside MainUiState, so reloading them does not
    // rebuild the main snapshot.
    internal val _deliveries = MutableStateFlow<List<DeliveryOrder>>(emptyList())
    val deliveries: StateFlow<List<DeliveryOrder>> = _deliveries.asStateFlow()
    internal val _storeStock = MutableStateFlow<List<StoreStockItem>>(emptyList())
    val storeStock: StateFlow<List<StoreStockItem>> = _storeStock.asStateFlow()
    internal val _storeStockStats = MutableStateFlow(StoreStockStats())
    val storeStockStats: StateFlow<StoreStockStats> = _storeStockStats.asStateFlow()
    internal val _inventoryLogs = MutableStateFlow<List<InventoryLogItem>>(emptyList())
    val inventoryLogs: StateFlow<List<InventoryLogItem>> = _inventoryLogs.asStateFlow()
    internal val _inventoryLoading = MutableStateFlow(false)
    val inventoryLoading: StateFlow<Boolean> = _inventoryLoading.asStateFlow()

    // Written by the scale collector in applyScaleSetting.
    internal val _weightState = MutableStateFlow(WeightUiState())
    val weightState: StateFlow<WeightUiState> = _weightState.asStateFlow()
    val weighingManager = WeighingPOSManager.getInstance(application)
    // The running scale collector and connect job. It is replaced on each applyScaleSetting, so at
    // most one is active.
    private var scaleJob: kotlinx.coroutines.Job? = null

    // 主链最近投递的条码及时刻（旁路补投据此去重）
    @Volatile var lastMainBarcodeHandled = ""
    // Read together with lastMainBarcodeHandled by wasMainBarcodeHandled. It is an elapsedRealtime
    // value, so clock changes do not affect it. Volatile makes writes from the scan thread visible
    // to other threads.
    @Volatile var lastMainBarcodeHandledAt = 0L

    // Volatile because the scan and key-event paths read these flags on other threads than the UI
    // that sets them.
    @Volatile internal var productManageMode = false
    @Volatile internal var scannerTextInputMode = false
    // 商品管理模式下扫到的条码，交给商品管理页的搜索框
    internal val _productSearchBarcode = MutableSharedFlow<String>(extraBufferCapacity = 1)
    // With no replay, a barcode emitted while the product page is not collecting is lost. The
    // single extra buffer slot lets tryEmit succeed without suspending while a collector is slow.
    val productSearchBarcode: Flow<String> = _productSearchBarcode
    // 核销兑奖中心弹窗
    internal val _showExchangeDialog = MutableStateFlow(false)
    val showExchangeDialog: StateFlow<Boolean> = _showExchangeDialog.asStateFlow()
    // Used by onCloseExchangeDialog, which closes the dialog and clears the exchange state in the
    // same call.
    val exchangeCenter = ExchangeCenterState()
    // The job of the current QR payment, kept so it can be cancelled or replaced.
    internal var qrPayJob: kotlinx.coroutines.Job? = null

    // Weak, so this ViewModel, which outlives configuration changes, does not keep a destroyed
    // activity in memory. activity is null once it is collected.
    private var activityRef: WeakReference<MainActivity>? = null
    internal val activity: MainActivity? get() = activityRef?.get()

    init {
        // Set before any device is initialised, so scans from the first moment are routed here.
        // onCleared removes it again.
        deviceManager.onBarcodeScanned = MainBarcodeHandler(this)
        viewModelScope.launch {
            // Must finish first: the settings read on the next line come from the repository
            // through loadLocal, and before that the state only holds the default CashierSettings.
            loadLocal()
            val settings = _uiState.value.settings
            initDevices(settings)
            // The scale is started from the same loaded settings after the devices are built.
            applyScaleSetting(settings)
            // 记住登录：启动时用本机加密保存的密码自动登录
            if (settings.rememberLogin && settings.cashierId.isNotEmpty() && settings.rememberedPassword.isNotEmpty()) {
                _rememberedLoginAvailable.value = true
                loginRemembered(settings)
            }
        }
    }

    /** 电子秤：设置开启时（重新）连接，秤的读数写入当前重量；关闭时断开，重量改为手动录入。 */
    private fun applyScaleSetting(settings: CashierSettings) {
        // Cancelling the old job also cancels its child collector, so two collectors never write
        // the weight at once.
        scaleJob?.cancel()
        clearWeight()
        scaleJob = viewModelScope.launch {
            // The collector is launched before the reconnect, so readings that arrive after
            // connectScale are not missed. drop(1) skips the first value the flow emits on
            // collection, so a reading held from before this setup is not shown as current.
            if (settings.scaleEnabled) launch {
                weighingManager.scaleData.drop(1).collect { _weightState.value = WeightUiState(it.weight, it.isStable) }
            }
            // The link is always dropped first and reopened only when the scale is enabled.
            // Turning the setting off therefore leaves it disconnected and weight is entered by
            // hand.
            withContext(Dispatchers.IO) {
                weighingManager.disconnectScale()
                if (settings.scaleEnabled) weighingManager.connectScale()
            }
        }
    }

    override fun onCleared() {
        // Disconnects the scale and removes the scan callback from the shared device manager, so
        // the manager, which outlives this ViewModel, no longer calls into it.
        weighingManager.disconnectScale()
        deviceManager.onBarcodeScanned = null
        deviceManager.release()
    }

    fun attachActivity(activity: MainActivity) {
        activityRef = WeakReference(activity)
    }

    // Settings, products, promotions, orders, members and templates are all replaced in one
    // update, and recalcCart re-prices the cart against the new products and promotions.
    private suspend fun loadLocal() {
        val settings = offlineRepository.getSettings()
        val products = offlineRepository.getProducts()
        _uiState.update {
            recalcCart(it.copy(
                settings = settings,
                roundingType = if (settings.roundingEnabled) settings.roundingType else RoundingType.NONE,
                products = products,
                categories = categoriesOf(products),
                promotions = offlineRepository.getPromotions(),
                disabledPromotionIds = offlineRepository.getDisabledPromotionIds(),
                orders = offlineRepository.getOrders(),
                suspendedOrders = offlineRepository.getSuspendedOrders(),
                members = offlineRepository.getMembers(),
                receiptTemplates = offlineRepository.getReceiptTemplates(),
                labelTemplates = offlineRepository.getLabelTemplates(),
                currentReceiptTemplate = offlineRepository.getSelectedReceiptTemplate(),
                currentLabelTemplate = offlineRepository.getSelectedLabelTemplate(),
            ))
        }
    }

    /** 按设置（重新）建立设备：旧服务先释放，停用的打印机不再留用 */
    internal fun initDevices(settings: CashierSettings) {
        // Release comes first, so a printer that has been switched off does not stay open next to
        // the new config.
        deviceManager.release()
        deviceManager.initializeDevices(settings.deviceConfig(), DeviceInitStatusUpdater(this))
    }

    /** 从本地重新加载设置与数据（服务器设置页返回后） */
    fun reloadFromLocal() {
        // Reloads everything, including settings, without re-running device or scale setup.
        viewModelScope.launch { loadLocal() }
    }

    fun updateSettings(settings: CashierSettings) {
        // Both comparisons read the current state before the update below, so they must stay above
        // it. Otherwise they would compare the new settings with themselves and never re-init.
        if (settings.deviceConfig() != _uiState.value.settings.deviceConfig()) initDevices(settings)
        if (settings.scaleEnabled != _uiState.value.settings.scaleEnabled) applyScaleSetting(settings)
        // Rounding disabled forces RoundingType.NONE whatever type is stored, the same rule
        // loadLocal applies.
        _uiState.update { it.copy(settings = settings, roundingType = if (settings.roundingEnabled) settings.roundingType else RoundingType.NONE) }
        // The state changes at once, and the save runs in the background after it.
        viewModelScope.launch { offlineRepository.saveSettings(settings) }
    }

    // ── 登录 ──

    fun loginWithPassword(code: String, password: String, onResult: (Boolean, String) -> Unit) {
        // The whole login, including the network call, runs on the IO dispatcher, so onResult is
        // called from that thread.
        viewModelScope.launch(Dispatchers.IO) { loginWithPasswordBlock(code, password, onResult) }
    }

    /** 离线登录：工号与上次在线登录成功保存的密码摘要一致时放行 */
    internal fun tryOfflineLogin(code: String, password: String, onResult: (Boolean, String) -> Unit) {
        val settings = _uiState.value.settings
        // The stored hash must be non-empty, so a cashier who has never logged in online cannot
        // log in offline. The password is compared only as a SHA-256 hex digest.
        if (code == settings.cashierId && settings.cashierPasswordHash.isNotEmpty() &&
            settings.cashierPasswordHash == sha256Hex(password)) {
            AppLogCollector.w(TAG, "服务器不可用，离线登录: code=$code")
            // Offline mode is set before loggedIn, so the screen opens already knowing it has no
            // server.
            _uiState.update { it.copy(isOffline = true) }
            _loggedIn.value = true
            onResult(true, "离线登录成功：${settings.cashierName}")
        } else {
            onResult(false, "无法连接服务器，且离线登录校验失败")
        }
    }

    private fun loginRemembered(settings: CashierSettings) {
        // The stored password is encrypted on this device and decrypted here, just before the
        // normal password login is reused.
        val password = LoginCredentialCipher.decrypt(context, settings.rememberedPassword)
        _autoLoggingIn.value = true
        loginWithPassword(settings.cashierId, password, RememberedLoginCallback(this, settings))
    }

    /** 登录页"直接登录"：用记住的账号登录 */
    fun directLogin() {
        // Uses whatever is currently in settings, so it depends on the remembered id and password
        // still being there.
        loginRemembered(_uiState.value.settings)
    }

    fun clearRememberedLogin() {
        val updated = _uiState.value.settings.copy(rememberLogin = false, rememberedPassword = "")
        _rememberedLoginAvailable.value = false
        // Going through updateSettings saves the cleared password to the repository as well as to
        // the state.
        updateSettings(updated)
    }

    /** 切换账号：清除登录记忆并回到登录页 */
    fun switchAccount() {
        // Remembered credentials are cleared before logout, so the login page does not offer the
        // same account again.
        clearRememberedLogin()
        _autoLoginNotice.value = ""
        logout()
    }

    fun logout() {
        AppLogCollector.i(TAG, "收银员退出登录: ${_uiState.value.settings.cashierId}")
        // Clearing the token stops further authenticated requests. The cart and other screen state
        // are left as they are.
        networkClient.authToken = ""
        _loggedIn.value = false
    }

    fun onOpenExchangeDialog() { _showExchangeDialog.value = true }
    // Closing also clears the exchange state, so the next opening starts empty.
    fun onCloseExchangeDialog() { _showExchangeDialog.value = false; clearExchangeState() }

    /** 店内码生成结果：成功与否、提示、生成的店内码 */
    data class StoreCodeResult(val success: Boolean, val message: String, val codes: List<String> = emptyList())

    internal suspend fun syncProductsFromServer() {
        SyncManager.getInstance(context).syncProducts()
        /**
         * After a sync the whole local snapshot is reloaded, not just products, so categories and
         * the cart prices follow the new data.
         */
        loadLocal()
    }

    internal suspend fun syncPromotionsFromServer() {
        SyncManager.getInstance(context).syncPromotions()
        // Only promotions are reloaded, then the cart is recalculated so discounts match the new
        // rules.
        _uiState.update { recalcCart(it.copy(promotions = offlineRepository.getPromotions())) }
    }

    /** 拉取服务端功能开关（缺失的 key 视为启用） */
    internal suspend fun fetchFeatureFlags() {
        val resp = networkClient.get("/api/feature-flags")
        // Takes the data object from the JSON body. A missing body, bad JSON or a missing data
        // object returns quietly and keeps the current flags.
        val data = resp.data?.let { runCatching { com.google.gson.JsonParser.parseString(it).asJsonObject.getAsJsonObject("data") }.getOrNull() } ?: return
        // The object is turned into a plain map; FeatureFlags decides what each key means, with
        // absent keys counted as enabled.
        val raw = com.google.gson.Gson().fromJson<Map<String, Any>>(data, Map::class.java)
        _uiState.update { it.copy(featureFlags = FeatureFlags(raw)) }
    }

    /** 拉取本店可用的收银支付通道（直连微信/支付宝、收钱吧） */
    internal suspend fun loadCashierChannels() {
        val resp = networkClient.get("/api/payment/cashier/channels")
        // A failed request or an unreadable body returns early, so cashierChannelsLoaded stays
        // false and both channels stay at their defaults.
        val data = resp.data?.let { runCatching { com.google.gson.JsonParser.parseString(it).asJsonObject.getAsJsonObject("data") }.getOrNull() } ?: return
        // A key absent from data means that channel is enabled. Only a present false turns it off.
        _uiState.update {
            it.copy(
                directPayEnabled = data.get("direct")?.asBoolean ?: true,
                sqbEnabled = data.get("sqb")?.asBoolean ?: true,
                cashierChannelsLoaded = true
            )
        }
    }

    /** 收钱吧终端签到（登录后自动完成） */
    internal suspend fun autoSqbCheckin() {
        // Checks in this device's id. The result is only logged; a failure does not stop login or
        // payment.
        val resp = networkClient.post("/api/payment/sqb/checkin", mapOf("device_no" to networkClient.deviceId))
        AppLogCollector.i(TAG, "收钱吧签到: ${if (resp.success) "成功" else resp.error}")
    }

    // ── 扫码 ──

    /** 页面输入框获得焦点时按键交给输入框，不当作扫码 */
    fun setScannerTextInputMode(enabled: Boolean) { scannerTextInputMode = enabled }

    // Returns false while a text field has focus or when no scanner service exists, so the key
    // goes on to normal input handling.
    fun onKeyEvent(keyCode: Int, keyChar: Char): Boolean =
        !scannerTextInputMode && deviceManager.scannerService.value?.onKeyEvent(keyCode, keyChar) ?: false

    /** 主链 3 秒内是否已投递过该条码 */
    fun wasMainBarcodeHandled(code: String): Boolean =
        code == lastMainBarcodeHandled && android.os.SystemClock.elapsedRealtime() - lastMainBarcodeHandledAt < 3000L

    /** 旁路补投：放行门漏掉的整串枪码交给主链处理 */
    fun onPassthroughBarcode(code: String, gate: String) {
        // Each call builds a new MainBarcodeHandler for this ViewModel and invokes it with the
        // code, the same handler type the scanner callback uses.
        AppLogCollector.i(TAG, "旁路补投条码 $code（门=$gate）")
        MainBarcodeHandler(this)(code)
    }
}
