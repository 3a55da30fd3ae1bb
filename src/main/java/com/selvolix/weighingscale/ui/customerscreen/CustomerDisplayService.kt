/*
 * Runs as a foreground service that keeps the one current state of the customer-facing screen and
 * pushes each change to a registered activity and to an optional presentation on the secondary
 * display. Broadcasts and a few start commands are routed to handler methods. Each handler merges
 * intent extras into the stored CustomerDisplayData with copy, replaces the reference, then calls
 * updateDisplay. Other components reach that state through the static instance, which is set in
 * onCreate and cleared in onDestroy. A main-looper handler drives a five-second advertisement
 * rotation that advances the index inside the same state object.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selvolix.weighingscale.MainActivity
import com.selvolix.weighingscale.ui.main.AggregateQrCode
import com.selvolix.weighingscale.ui.main.CustomerDisplayCartItem
import com.selvolix.weighingscale.ui.main.CustomerDisplayData
import com.selvolix.weighingscale.ui.main.CustomerDisplayMode
import com.selvolix.weighingscale.ui.main.PaymentType

/**
 * 前台服务，用于管理客显屏Activity
 * 支持双屏异显功能
 */
class CustomerDisplayService : Service() {
    
    companion object {
        private const val TAG = "CustomerDisplayService"
        /**
         * Shared by startForeground and updateNotification, so notify replaces the foreground
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * Must match between createNotificationChannel and both notification builders, since the
         * builders post to this channel.
         */
        private const val CHANNEL_ID = "customer_display_channel"
        private const val CHANNEL_NAME = "客显屏服务"
        
        // 广播Action - 统一消息流
        const val ACTION_UPDATE_DISPLAY = "com.selvolix.weighingscale.UPDATE_CUSTOMER_DISPLAY"
        const val ACTION_SET_MODE = "com.selvolix.weighingscale.SET_DISPLAY_MODE"
        const val ACTION_SHOW_PAYMENT = "com.selvolix.weighingscale.SHOW_PAYMENT"
        const val ACTION_SHOW_AD = "com.selvolix.weighingscale.SHOW_AD"
        const val ACTION_RESET = "com.selvolix.weighingscale.RESET_DISPLAY"
        /**
         * The rotation actions are matched only in onStartCommand and are not in the receiver's
         * filter, so a broadcast with them does nothing; they must arrive as start-service
         * intents.
         */
        const val ACTION_START_AD_ROTATION = "com.selvolix.weighingscale.START_AD_ROTATION"
        const val ACTION_STOP_AD_ROTATION = "com.selvolix.weighingscale.STOP_AD_ROTATION"
        /**
         * Handled both by onStartCommand and by the receiver; either path resends the stored state
         * unchanged.
         */
        const val ACTION_REQUEST_UPDATE = "com.selvolix.weighingscale.REQUEST_UPDATE"
        const val ACTION_PRINT_LABEL = "com.selvolix.weighingscale.PRINT_LABEL"
        
        /**
         * The display mode and payment type extras carry enum ordinal indices, not names, and each
         * handler maps an out-of-range index to a fallback constant.
         */
        const val EXTRA_DISPLAY_MODE = "display_mode"
        const val EXTRA_PRODUCT_NAME = "product_name"
        const val EXTRA_PRICE = "price"
        const val EXTRA_WEIGHT = "weight"
        const val EXTRA_TOTAL_AMOUNT = "total_amount"
        const val EXTRA_DISCOUNTED_AMOUNT = "discounted_amount"
        const val EXTRA_PROMOTION_DISCOUNT = "promotion_discount"
        const val EXTRA_PROMOTION_NAMES = "promotion_names"
        const val EXTRA_IS_SETTLED = "is_settled"
        const val EXTRA_CHANGE_AMOUNT = "change_amount"
        const val EXTRA_MEMBER_NAME = "member_name"
        const val EXTRA_MEMBER_BALANCE = "member_balance"
        const val EXTRA_MEMBER_POINTS = "member_points"
        const val EXTRA_PAYMENT_TYPE = "payment_type"
        const val EXTRA_PAYMENT_QR_CODE = "payment_qr_code"
        const val EXTRA_AD_LIST = "ad_list"
        const val EXTRA_CURRENT_AD_INDEX = "current_ad_index"
        const val EXTRA_QR_EXPIRES_AT = "qr_expires_at"
        const val EXTRA_QUANTITY = "quantity"
        const val EXTRA_SHOW_WEIGHT = "show_weight"
        const val EXTRA_UNIT = "unit"
        const val EXTRA_STORE_NAME = "store_name"
        
        /**
         * 静态访问 - 获取当前服务实例
         */
        @Volatile
        var instance: CustomerDisplayService? = null
            /**
             * Assigned only inside the service, so outside code can read it but never replace it;
             * it is null before onCreate and after onDestroy.
             */
            private set

        /** MainActivity 在副屏上显示的 Presentation（显示期间），与客显 Activity 一同更新 */
        @Volatile
        var presentation: CustomerDisplayPresentation? = null
        
        /**
         * 通过静态实例获取当前显示数据
         */
        fun getCurrentDisplayData(): CustomerDisplayData? {
            // Returns null when no service is running; otherwise it returns the object stored at
            // that moment, which handlers replace rather than modify.
            return instance?.currentDisplayData
        }
        
        /**
         * 通过静态方法请求更新显示数据
         */
        fun requestUpdate(context: Context) {
            // The receiver registered in onCreate handles this action and only redisplays the
            // existing state without merging anything.
            val intent = Intent(ACTION_REQUEST_UPDATE)
            context.sendBroadcast(intent)
        }
    }
    
    /**
     * Null until the activity calls setCurrentActivity; while null, updates reach only the
     * presentation, if any.
     */
    private var currentActivity: CustomerDisplayActivity? = null
    /**
     * Bound to the main looper, so rotation ticks and toasts run on the UI thread; stopAdRotation
     * clears every message queued on this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    // 统一数据状态
    @Volatile
    private var currentDisplayData = CustomerDisplayData()
    
    // 当前显示模式 - 保持volatile确保线程可见性
    @Volatile
    private var currentDisplayMode = CustomerDisplayMode.WELCOME
    
    // 默认广告列表
    private val defaultAdList = listOf(
        "🏪 星河小铺 欢迎光临 🏪",
        "🔥 今日特惠 限时抢购 🔥",
        "💳 会员卡充值 充100送10元 💳",
        "🥬 新鲜蔬菜 天天低价 🥬",
        "🍖 精选肉类 品质保障 🍖",
        "🛒 购物满58元 免费送货 🛒",
        "📱 支持微信、支付宝付款 📱"
    )
    
    // 广播接收器
    private var displayReceiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()
        try {
            instance = this // 设置静态实例
            createNotificationChannel()
            // The channel from the previous line must exist first on API 26 and later, or the
            // foreground notification has no channel to post to.
            startForeground(NOTIFICATION_ID, createNotification())
            // Registered after startForeground, so display broadcasts are handled only once the
            // service is in the foreground.
            registerDisplayReceiver()
            Log.i(TAG, "客显屏前台服务启动成功")
        } catch (e: Exception) {
            Log.e(TAG, "前台服务启动失败: ${e.javaClass.simpleName}: ${e.message}", e)
            try {
                stopSelf()
            } catch (ex: Exception) {
                // 忽略，可能已经停止
            }
        }
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or an action not listed here, is ignored and only the return value
        // applies.
        when (intent?.action) {
            ACTION_START_AD_ROTATION -> startAdRotation()
            ACTION_STOP_AD_ROTATION -> stopAdRotation()
            ACTION_RESET -> resetDisplay()
            ACTION_REQUEST_UPDATE -> {
                Log.d(TAG, "收到ACTION_REQUEST_UPDATE，重新发送显示状态")
                updateDisplay(currentDisplayData)
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start intents are still pending.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is not supported; clients talk to the service through broadcasts or the static
        // instance.
        return null // 不需要绑定服务
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null // 清除静态实例
        // Removing all handler messages here also drops any toast that was posted but not yet
        // shown.
        stopAdRotation()
        unregisterDisplayReceiver()
    }

    
    /**
     * 注册广播接收器 - 统一消息流
     */
    private fun registerDisplayReceiver() {
        // Registered without a scheduler handler, so onReceive runs on the main thread, the same
        // thread as the rotation runnable that also rewrites currentDisplayData.
        displayReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    ACTION_UPDATE_DISPLAY -> handleUpdateDisplay(intent)
                    ACTION_SET_MODE -> handleSetMode(intent)
                    ACTION_SHOW_PAYMENT -> handleShowPayment(intent)
                    ACTION_SHOW_AD -> handleShowAd(intent)
                    ACTION_RESET -> resetDisplay()
                    ACTION_REQUEST_UPDATE -> updateDisplay(currentDisplayData)
                }
            }
        }
        
        val filter = IntentFilter().apply {
            addAction(ACTION_UPDATE_DISPLAY)
            addAction(ACTION_SET_MODE)
            addAction(ACTION_SHOW_PAYMENT)
            addAction(ACTION_SHOW_AD)
            addAction(ACTION_RESET)
            addAction(ACTION_REQUEST_UPDATE)
        }
        
        try {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. A registration failure
            // is only printed, and displayReceiver stays set; the catch in
            // unregisterDisplayReceiver absorbs the later unregister error.
            ContextCompat.registerReceiver(
                this,
                displayReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 注销广播接收器
     */
    private fun unregisterDisplayReceiver() {
        displayReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                // 忽略
            }
        }
        // Cleared so a second unregister call does nothing.
        displayReceiver = null
    }
    
    /**
     * 处理更新展示屏 - 统一消息入口
     */
    private fun handleUpdateDisplay(intent: Intent) {
        // Merge rule: each absent extra keeps the previous value as its default, so senders may
        // send only the fields that changed.
        val productName = intent.getStringExtra(EXTRA_PRODUCT_NAME) ?: currentDisplayData.productName
        val price = intent.getDoubleExtra(EXTRA_PRICE, currentDisplayData.price)
        val weight = intent.getDoubleExtra(EXTRA_WEIGHT, currentDisplayData.weight)
        val totalAmount = intent.getDoubleExtra(EXTRA_TOTAL_AMOUNT, currentDisplayData.totalAmount)
        val discountedAmount = intent.getDoubleExtra(EXTRA_DISCOUNTED_AMOUNT, currentDisplayData.discountedAmount)
        val promotionDiscount = intent.getDoubleExtra(EXTRA_PROMOTION_DISCOUNT, currentDisplayData.promotionDiscount)
        val promotionNames = intent.getStringExtra(EXTRA_PROMOTION_NAMES) ?: currentDisplayData.promotionNames
        val isSettled = intent.getBooleanExtra(EXTRA_IS_SETTLED, currentDisplayData.isSettled)
        val changeAmount = intent.getDoubleExtra(EXTRA_CHANGE_AMOUNT, currentDisplayData.changeAmount)
        // Unlike the other member fields, the name has no fallback: an update without it resets
        // the name to an empty string, while balance and points keep their previous values.
        val memberName = intent.getStringExtra(EXTRA_MEMBER_NAME) ?: ""
        val memberBalance = intent.getDoubleExtra(EXTRA_MEMBER_BALANCE, currentDisplayData.memberBalance)
        val memberPoints = intent.getIntExtra(EXTRA_MEMBER_POINTS, currentDisplayData.memberPoints)
        val quantity = intent.getIntExtra(EXTRA_QUANTITY, currentDisplayData.quantity)
        val storeName = intent.getStringExtra(EXTRA_STORE_NAME) ?: currentDisplayData.storeName
        val showWeight = intent.getBooleanExtra(EXTRA_SHOW_WEIGHT, currentDisplayData.showWeight)
        val unit = intent.getStringExtra(EXTRA_UNIT) ?: currentDisplayData.unit
        // This key and the two JSON keys below are literals with no constants in the companion
        // object, so senders must spell them exactly.
        val cartItemCount = intent.getIntExtra("cart_item_count", currentDisplayData.cartItemCount)
        // -1 marks that no mode was sent, which selects automatic mode choice below.
        val displayModeIndex = intent.getIntExtra(EXTRA_DISPLAY_MODE, -1)
        val paymentTypeIndex = intent.getIntExtra(EXTRA_PAYMENT_TYPE, -1)
        val paymentQrCode = intent.getStringExtra(EXTRA_PAYMENT_QR_CODE) ?: currentDisplayData.paymentQrCode
        
        // 解析购物车项列表
        val cartItemsJson = intent.getStringExtra("cart_items_json")
        Log.d(TAG, "收到广播: cartItemsJson长度=${cartItemsJson?.length ?: 0}")
        
        // A missing, blank or unparsable JSON string keeps the previous cart, so a sender must
        // send an empty JSON array, not omit the extra, to clear the cart.
        val cartItems = try {
            if (cartItemsJson.isNullOrBlank()) {
                // 如果JSON为空，使用当前 currentDisplayData 中的 cartItems
                Log.d(TAG, "cartItemsJson为空，使用currentDisplayData.cartItems: ${currentDisplayData.cartItems.size}件")
                currentDisplayData.cartItems
            } else {
                val gson = com.google.gson.Gson()
                val parsedItems = gson.fromJson(cartItemsJson, Array<CustomerDisplayCartItem>::class.java).toList()
                Log.d(TAG, "解析cartItemsJson成功: ${parsedItems.size}件")
                parsedItems
            }
        } catch (e: Exception) {
            Log.w(TAG, "解析cart_items_json失败: ${e.message}, 使用currentDisplayData.cartItems: ${currentDisplayData.cartItems.size}件")
            currentDisplayData.cartItems
        }
        
        // 解析聚合二维码
        val aggregateQrJson = intent.getStringExtra("aggregate_qr_json")
        // Same rule as the cart: no JSON or bad JSON keeps the previous aggregate QR list, and a
        // parse failure is only logged.
        val aggregateQrCodes = try {
            if (aggregateQrJson.isNullOrBlank()) {
                currentDisplayData.aggregateQrCodes
            } else {
                val gson = com.google.gson.Gson()
                gson.fromJson(aggregateQrJson, Array<AggregateQrCode>::class.java).toList()
            }
        } catch (e: Exception) {
            Log.w(TAG, "解析aggregate_qr_json失败: ${e.message}")
            currentDisplayData.aggregateQrCodes
        }
        
        // 确定显示模式，优先使用传入的模式，否则根据数据自动判断
        val displayMode = when {
            // An explicit index wins, and an out-of-range one becomes WELCOME. Otherwise the first
            // true case applies, using merged values. Example: weight 0.5, price 12, total 30, not
            // settled gives WEIGHING, because that check comes before the total check. A weight
            // left from an earlier update also counts.
            displayModeIndex >= 0 -> CustomerDisplayMode.values().getOrElse(displayModeIndex) { CustomerDisplayMode.WELCOME }
            isSettled -> CustomerDisplayMode.COMPLETE
            weight > 0 && price > 0 -> CustomerDisplayMode.WEIGHING
            totalAmount > 0 -> CustomerDisplayMode.CHECKOUT
            else -> CustomerDisplayMode.WELCOME
        }
        
        // -1 keeps the previous payment type; an index past the enum's end becomes NONE.
        val paymentType = if (paymentTypeIndex >= 0) {
            PaymentType.values().getOrElse(paymentTypeIndex) { PaymentType.NONE }
        } else {
            currentDisplayData.paymentType
        }
        
        val qrExpiresAt = intent.getLongExtra(EXTRA_QR_EXPIRES_AT, currentDisplayData.qrExpiresAt)
        
        // 更新统一数据状态
        currentDisplayData = currentDisplayData.copy(
            productName = productName,
            price = price,
            weight = weight,
            totalAmount = totalAmount,
            discountedAmount = discountedAmount,
            promotionDiscount = promotionDiscount,
            promotionNames = promotionNames,
            isSettled = isSettled,
            changeAmount = changeAmount,
            memberPoints = memberPoints,
            displayMode = displayMode,
            paymentQrCode = paymentQrCode,
            paymentType = paymentType,
            aggregateQrCodes = aggregateQrCodes,
            qrExpiresAt = qrExpiresAt,
            memberName = memberName,
            memberBalance = memberBalance,
            quantity = quantity,
            cartItemCount = cartItemCount,
            showWeight = showWeight,
            unit = unit,
            storeName = storeName,
            cartItems = cartItems
        )
        
        // Pushes the merged state once, after every field has been replaced.
        updateDisplay(currentDisplayData)
    }
    
    /**
     * 处理模式切换
     */
    private fun handleSetMode(intent: Intent) {
        // With no extra, index 0 selects the first declared mode; an out-of-range index gives
        // WELCOME. Only the mode changes; all other data stays as it was.
        val displayModeIndex = intent.getIntExtra(EXTRA_DISPLAY_MODE, 0)
        val displayMode = CustomerDisplayMode.values().getOrElse(displayModeIndex) { CustomerDisplayMode.WELCOME }
        
        currentDisplayData = currentDisplayData.copy(displayMode = displayMode)
        updateDisplay(currentDisplayData)
    }
    
    /**
     * 处理显示支付码
     */
    private fun handleShowPayment(intent: Intent) {
        // A missing QR extra sets the code to an empty string, so an earlier payment code does not
        // carry over into a new payment screen.
        val paymentTypeIndex = intent.getIntExtra(EXTRA_PAYMENT_TYPE, 0)
        val paymentType = PaymentType.values().getOrElse(paymentTypeIndex) { PaymentType.NONE }
        val qrCode = intent.getStringExtra(EXTRA_PAYMENT_QR_CODE) ?: ""
        
        currentDisplayData = currentDisplayData.copy(
            displayMode = CustomerDisplayMode.PAYMENT,
            paymentQrCode = qrCode,
            paymentType = paymentType
        )
        updateDisplay(currentDisplayData)
    }
    
    /**
     * 处理显示广告
     */
    private fun handleShowAd(intent: Intent) {
        // The index is not checked against the list size; the rotation's modulo brings it back
        // into range on its next tick.
        val adList = intent.getStringArrayListExtra(EXTRA_AD_LIST) ?: defaultAdList
        val currentAdIndex = intent.getIntExtra(EXTRA_CURRENT_AD_INDEX, 0)
        
        currentDisplayData = currentDisplayData.copy(
            displayMode = CustomerDisplayMode.ADVERTISEMENT,
            adList = adList,
            currentAdIndex = currentAdIndex
        )
        updateDisplay(currentDisplayData)
    }
    
    /**
     * 更新屏显状态 - 直接更新Activity
     */
    private fun updateDisplay(data: CustomerDisplayData) {
        // 直接更新Activity的显示内容
        currentActivity?.updateDisplay(data)
        // Both targets get the same object, and either may be null, in which case its call is
        // skipped.
        presentation?.updateDisplay(data)
        Log.d(TAG, "直接更新Activity: cartItemCount=${data.cartItemCount}, cartItems.size=${data.cartItems.size}")
    }
    
    /**
     * 重置显示 - 统一消息流
     */
    private fun resetDisplay() {
        // Builds fresh data, so the cart, totals, member and payment fields all return to their
        // defaults, and only the mode and the default ads are set.
        currentDisplayData = CustomerDisplayData(
            displayMode = CustomerDisplayMode.WELCOME,
            adList = defaultAdList
        )
        updateDisplay(currentDisplayData)
    }
    
    /**
     * 开始广告轮播
     */
    private fun startAdRotation() {
        // 每5秒切换一次广告
        stopAdRotation()
        // The first switch happens five seconds after the call; the runnable then reposts itself,
        // so the rotation runs until stopAdRotation or the next start. The stop call just before
        // this one prevents two loops from running at once.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (currentDisplayData.adList.isNotEmpty()) {
                    // Example: index 6 with 7 ads gives 0; an index of 10 left by handleShowAd
                    // with 7 ads gives 11 % 7 = 4.
                    val nextIndex = (currentDisplayData.currentAdIndex + 1) % currentDisplayData.adList.size
                    currentDisplayData = currentDisplayData.copy(
                        displayMode = CustomerDisplayMode.ADVERTISEMENT,
                        currentAdIndex = nextIndex
                    )
                    updateDisplay(currentDisplayData)
                }
                // Reposts even when the list is empty, so the loop keeps checking every five
                // seconds and resumes once ads are set.
                handler.postDelayed(this, 5000)
            }
        }, 5000)
    }
    
    /**
     * 停止广告轮播
     */
    private fun stopAdRotation() {
        // A null token removes every pending callback and message on this handler, not only the
        // rotation runnable.
        handler.removeCallbacksAndMessages(null)
    }
    
    private fun showToast(message: String) {
        // Posted to the main looper so the toast can be requested from any thread.
        handler.post {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions skip this step and use the
        // builder's priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW // 低优先级，不打扰用户
            ).apply {
                description = "客显屏服务运行中，用于双屏异显"
                setShowBadge(false)
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending intents
     * on API 31 and later.
     */
    private fun createNotification(): Notification {
        // 点击通知打开主界面
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("客显屏服务运行中")
            .setContentText("双屏异显已启用，副屏显示顾客信息")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true) // 不可清除
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * 更新通知内容
     */
    private fun updateNotification(content: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("客显屏服务运行中")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        // Reuses NOTIFICATION_ID, so this replaces the foreground notification's text in place.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    /**
     * 设置当前Activity引用
     */
    fun setCurrentActivity(activity: CustomerDisplayActivity?) {
        // Passing null detaches the activity, so later updates no longer reach it.
        currentActivity = activity
    }
}
