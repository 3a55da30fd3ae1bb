/*
 * Runs the customer-facing screen on a chosen display and renders each CustomerDisplayData it
 * receives. launchOnDisplay starts the activity on that display. onCreate builds a vertical cart
 * list inside a ScrollView, publishes itself through the static instance and registers with
 * CustomerDisplayService. Each updateDisplay call refills the shared binding and cart rows on the
 * UI thread. The first non-empty cart starts an AutoScrollRunnable that reads and writes
 * isAutoScrolling and scrollDirection. onDestroy stops that loop and clears both registrations.
 */
package com.selvolix.weighingscale.ui.customerscreen

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selvolix.weighingscale.R
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.databinding.ActivityCustomerDisplayBinding
import com.selvolix.weighingscale.ui.components.generateQrBitmap
import com.selvolix.weighingscale.ui.main.CustomerDisplayCartItem
import com.selvolix.weighingscale.ui.main.CustomerDisplayData
import com.selvolix.weighingscale.ui.main.CustomerDisplayMode

private const val TAG = "CustomerDisplay"
private const val EXTRA_TARGET_DISPLAY_ID = "target_display_id"

/** 客显屏（副屏）Activity：显示欢迎/商品/结算/支付信息，购物车列表随新增商品滚动。 */
class CustomerDisplayActivity : Activity() {
    private lateinit var binding: ActivityCustomerDisplayBinding
    /**
     * Main-looper handler that runs the scroll loop; onDestroy drains it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Once set true by updateDisplay, it is cleared only in onDestroy, so the scroll loop keeps
     * polling even after the cart empties.
     */
    var isAutoScrolling = false
    /**
     * Scroll sign used by AutoScrollRunnable: 1 moves down, -1 moves up, and it flips at each end.
     */
    var scrollDirection = 1
    var cartScrollView: ScrollView? = null
    var cartListContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomerDisplayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cartListContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        cartScrollView = ScrollView(this).apply { addView(cartListContainer) }
        binding.contentContainer.addView(cartScrollView)
        instance = this
        CustomerDisplayService.instance?.setCurrentActivity(this)
        Log.i(TAG, "客显屏已启动 display=${intent.getIntExtra(EXTRA_TARGET_DISPLAY_ID, -1)}")
    }

    override fun onDestroy() {
        isAutoScrolling = false
        // Drops every pending post, including the scroll runnable, so it cannot touch views after
        // destruction.
        handler.removeCallbacksAndMessages(null)
        CustomerDisplayService.instance?.setCurrentActivity(null)
        // Compares identity so a newer activity that already replaced instance is not cleared.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Wrapped in runOnUiThread so callers on any thread can push data.
     */
    fun updateDisplay(data: CustomerDisplayData) = runOnUiThread {
        binding.show(data)
        val container = cartListContainer ?: return@runOnUiThread
        container.showCartRows(data.cartItems)
        if (!isAutoScrolling && data.cartItems.isNotEmpty()) {
            isAutoScrolling = true
            // Starts at most one loop: 2 px every 30 ms, about 67 px per second, with 800 ms
            // pauses at each end.
            handler.post(AutoScrollRunnable(this, 2, handler, 30L))
        }
    }

    companion object {
        /**
         * Volatile so threads other than the UI thread see the latest activity or null.
         */
        @Volatile private var instance: CustomerDisplayActivity? = null
        fun getInstance(): CustomerDisplayActivity? = instance

        /** 在指定显示器上启动客显屏 */
        fun launchOnDisplay(context: Context, displayId: Int) {
            val intent = Intent(context, CustomerDisplayActivity::class.java)
                .putExtra(EXTRA_TARGET_DISPLAY_ID, displayId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            // setLaunchDisplayId places the new task on displayId, and NEW_TASK lets a
            // non-activity context start it.
            context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle())
        }
    }
}

/** 购物车明细行（Activity 与 Presentation 共用）：客显深色底上用浅色字。 */
internal fun LinearLayout.showCartRows(items: List<CustomerDisplayCartItem>) {
    // Rows are rebuilt from scratch on each update, so the list always mirrors the latest cart.
    removeAllViews()
    items.forEach { item ->
        addView(TextView(context).apply {
            // Weighted 0.5 kg at total 6 gives "name  0.500kg  ¥6.00"; quantity 3 instead gives
            // "name  ×3  ¥6.00".
            text = "${item.name}  ${if (item.isWeighted) "%.3f".format(item.weight) + item.unit else "×${item.quantity}"}  ¥${"%.2f".format(item.totalPrice)}"
            textSize = 18f
            setTextColor(context.getColor(R.color.customer_text))
        })
    }
}

/** 把客显数据填入客显布局（Activity 与 Presentation 共用）。 */
internal fun ActivityCustomerDisplayBinding.show(data: CustomerDisplayData) {
    // The welcome text and ad banner show in both WELCOME and ADVERTISEMENT modes.
    val welcome = data.displayMode == CustomerDisplayMode.WELCOME || data.displayMode == CustomerDisplayMode.ADVERTISEMENT
    // 商品行只在称重时有内容；其他模式的广播不带商品，名称默认是欢迎语
    val weighing = data.displayMode == CustomerDisplayMode.WEIGHING
    textStoreName.text = data.storeName
    textWelcome.visibility = if (welcome) View.VISIBLE else View.GONE
    adBannerContainer.visibility = if (welcome) View.VISIBLE else View.GONE
    listOf(textProductName, textPrice, textWeight, textQuantity).forEach { it.visibility = if (weighing) View.VISIBLE else View.GONE }
    // An ad index outside adList leaves the banner blank instead of throwing.
    textAdBanner.text = data.adList.getOrNull(data.currentAdIndex) ?: ""
    textProductName.text = data.productName
    textPrice.text = "¥%.2f".format(data.price)
    textWeight.text = if (data.showWeight) "%.3f%s".format(data.weight, data.unit) else ""
    textQuantity.text = if (data.showWeight) "" else "×${data.quantity}"
    textTotalAmount.text = "¥%.2f".format(data.totalAmount)
    textMemberInfo.text = data.memberName
    textChangeAmount.text = if (data.isSettled) "找零 ¥%.2f".format(data.changeAmount) else ""
    // 空的会员、找零行不占位
    textMemberInfo.visibility = if (data.memberName.isEmpty()) View.GONE else View.VISIBLE
    textChangeAmount.visibility = if (data.isSettled) View.VISIBLE else View.GONE
    paymentContainer.visibility = if (data.displayMode == CustomerDisplayMode.PAYMENT) View.VISIBLE else View.GONE
    // The payment type enum's name is mapped through PaymentMethod.fromString to get its label.
    textPaymentType.text = PaymentMethod.fromString(data.paymentType.name).displayName
    // A blank payment code sets a null bitmap, clearing any previous QR image.
    imagePaymentQr.setImageBitmap(data.paymentQrCode.takeIf { it.isNotBlank() }?.let { generateQrBitmap(it) })
}
