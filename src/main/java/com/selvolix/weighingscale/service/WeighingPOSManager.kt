/*
 * Coordinates a weighing point-of-sale session. It reads weight and connection state from a scale
 * repository, keeps an in-memory cart of weighed items, and builds price labels and receipts for
 * the device manager to print. It also pushes display states to whoever registers the
 * customer-display callback. One process-wide instance comes from getInstance, so the cart flow
 * and that callback are shared by every caller. A typical path is connectScale, then reading
 * getCurrentWeight and isWeightStable, then adding items, then executeCheckoutFlow, which prints
 * labels, opens the drawer for cash, shows completion and empties the cart.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.repository.ScaleRepository
import com.selvolix.weighingscale.data.scale.ScaleConnectionState
import com.selvolix.weighingscale.data.scale.ScaleData
import com.selvolix.weighingscale.ui.main.CustomerDisplayData
import com.selvolix.weighingscale.ui.main.CustomerDisplayMode
import com.selvolix.weighingscale.ui.main.PaymentType
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.Throws
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 称重 POS 业务管理器
 *
 * 整合秤/打印/钱箱/屏等硬件功能，提供称重结算流程
 */
class WeighingPOSManager private constructor(
    private val context: Context
) {
    /**
     * The device manager is its own shared instance built from the application context, so
     * printing, the cash drawer and device detection all go through the object other callers use.
     */
    private val deviceManager = DeviceManager.getInstance(context)
    private val scaleRepository = ScaleRepository(context)
    
    /**
     * Both flows come straight from the repository, so isScaleConnected, getCurrentWeight and
     * isWeightStable return its last published value rather than taking a fresh reading.
     */
    val scaleConnectionState: StateFlow<ScaleConnectionState> = scaleRepository.connectionState
    val scaleData: StateFlow<ScaleData> = scaleRepository.scaleData
    
    /**
     * The cart is an immutable list that is replaced on every change, so collectors of
     * weighingProducts receive a new value instead of a mutated list.
     */
    private val _weighingProducts = MutableStateFlow<List<WeighingItem>>(emptyList())
    val weighingProducts: StateFlow<List<WeighingItem>> = _weighingProducts.asStateFlow()
    
    /**
     * This is the only receiver of customer-display updates; while it is null, every show*Mode
     * call does nothing.
     */
    var onCustomerDisplayUpdate: ((CustomerDisplayData) -> Unit)? = null
    
    /**
     * The scope runs on the main dispatcher with a SupervisorJob, so a failure in one launched
     * checkout does not cancel later ones.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    companion object {
        private const val TAG = "WeighingPOSManager"
        
        @Volatile
        private var instance: WeighingPOSManager? = null
        
        // Uses double-checked locking: the volatile read skips the lock once an instance exists,
        // and the second check inside synchronized stops two threads from each building one. It
        // stores the application context rather than the passed one, so the singleton does not
        // hold an Activity.
        fun getInstance(context: Context): WeighingPOSManager {
            return instance ?: synchronized(this) {
                instance ?: WeighingPOSManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    /**
     * Represents one cart line. price keeps the product's listed price, while subtotal holds the
     * amount computed for the weight; barcode is the key removeWeighingItem matches on.
     */
    data class WeighingItem(
        val product: Product,
        val weight: Double,
        val price: Double,
        val subtotal: Double,
        val timestamp: Long = System.currentTimeMillis(),
        val barcode: String
    )
    
    fun connectScale(): Boolean {
        return scaleRepository.connect()
    }
    
    fun disconnectScale() {
        scaleRepository.disconnect()
    }
    
    fun isScaleConnected(): Boolean {
        return scaleConnectionState.value == ScaleConnectionState.CONNECTED
    }
    
    fun getCurrentWeight(): Double {
        return scaleData.value.weight
    }
    
    fun isWeightStable(): Boolean {
        return scaleData.value.isStable
    }
    
    /**
     * Subtotal is weight times product.pricePerKg(); for example, 0.5 at a per-kg price of 12.0
     * gives 6.0. The item is appended even if the product is already in the cart, so repeated
     * weighings become separate lines.
     */
    fun addWeightedProductToCart(product: Product, weight: Double): WeighingItem {
        val subtotal = weight * product.pricePerKg()
        
        val item = WeighingItem(
            product = product,
            weight = weight,
            price = product.price,
            subtotal = subtotal,
            barcode = product.barcode
        )
        
        _weighingProducts.value = _weighingProducts.value + item
        
        return item
    }
    
    /**
     * Drops every line whose barcode matches, not only the first, so two weighings of one product
     * both go. An unknown barcode leaves the contents unchanged.
     */
    fun removeWeighingItem(barcode: String) {
        _weighingProducts.value = _weighingProducts.value.filter { it.barcode != barcode }
    }
    
    fun clearWeighingItems() {
        _weighingProducts.value = emptyList()
    }
    
    /**
     * Sums the stored subtotals without recomputing them; an empty cart gives 0.0.
     */
    fun getWeighingTotal(): Double {
        return _weighingProducts.value.sumOf { it.subtotal }
    }
    
    fun printLabelForProduct(
        product: Product,
        weight: Double,
        totalPrice: Double? = null,
        labelTemplate: LabelTemplate? = null
    ) {
        // An explicit totalPrice wins, even 0.0; only null falls back to per-kg price times
        // weight.
        val price = totalPrice ?: (product.pricePerKg() * weight)
        
        // The production date is today, formatted year-month-day with the China locale, and the
        // expiry date is left empty.
        val label = PriceLabel(
            barcode = product.barcode,
            name = product.name,
            price = price,
            memberPrice = product.memberPrice,
            unit = product.unit,
            weight = weight,
            productionDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()),
            expiryDate = "",
            origin = product.origin,
            spec = product.spec,
            grade = product.grade,
            labelTemplate = labelTemplate
        )
        
        // Printing reports back asynchronously and the result only reaches the log, so callers of
        // this method never learn whether it failed.
        deviceManager.printLabel(listOf(label)) { success, message ->
            Log.d(TAG, "Print label: $success - $message")
        }
    }
    
    fun printLabelsForCart(items: List<WeighingItem>, labelTemplate: LabelTemplate? = null) {
        // Builds one label per cart line, priced with that line's stored subtotal, and sends them
        // all in a single batch call.
        val labels = items.map { item ->
            PriceLabel(
                barcode = item.product.barcode,
                name = item.product.name,
                price = item.subtotal,
                memberPrice = item.product.memberPrice,
                unit = item.product.unit,
                weight = item.weight,
                productionDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()),
                expiryDate = "",
                origin = item.product.origin,
                spec = item.product.spec,
                grade = item.product.grade,
                labelTemplate = labelTemplate
            )
        }
        
        deviceManager.printLabel(labels) { success, message ->
            Log.d(TAG, "Print labels batch: $success - $message")
        }
    }
    
    /**
     * Adds the item to the cart before printing, so the line stays in the cart even if the print
     * later reports failure. The label reuses the cart subtotal, carries no member price, spec,
     * grade or template, and its origin is empty.
     */
    fun weighAndPrintLabel(product: Product, weight: Double, callback: (Boolean, String) -> Unit) {
        val item = addWeightedProductToCart(product, weight)
        
        val label = PriceLabel(
            barcode = product.barcode,
            name = product.name,
            price = item.subtotal,
            unit = product.unit,
            weight = weight,
            productionDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()),
            expiryDate = "",
            origin = ""
        )
        
        deviceManager.printLabel(listOf(label)) { success, message ->
            Log.d(TAG, "Weigh and print: $success - $message")
            // The caller's callback fires only from inside the print result, so it receives the
            // device manager's own success flag and message.
            callback(success, message)
        }
    }
    
    fun printReceipt(order: ReceiptOrder, callback: (Boolean, String) -> Unit) {
        // The false argument is passed through to the device manager unchanged; its meaning lies
        // in that call.
        deviceManager.printReceipt(order, false, callback)
    }
    
    fun printReceiptFromOrder(order: Order, callback: (Boolean, String) -> Unit) {
        // Maps an order into receipt form field by field. Each line's subtotal comes from
        // finalAmount, and each payment is reduced to its method's display name and amount.
        val receiptOrder = ReceiptOrder(
            storeName = order.branchName,
            orderNo = order.orderNo,
            cashierName = order.cashierName,
            registerNo = order.registerNo,
            items = order.items.map { item ->
                ReceiptItem(
                    name = item.productName,
                    quantity = item.quantity,
                    weight = item.weight,
                    price = item.price,
                    subtotal = item.finalAmount
                )
            },
            subtotal = order.subtotal,
            discountAmount = order.discountAmount,
            memberDiscount = order.memberDiscount,
            couponDiscount = order.couponDiscount,
            roundingAmount = order.roundingAmount,
            finalAmount = order.finalAmount,
            payments = order.payments.map { PaymentInfo(it.method.displayName, it.amount) },
            changeAmount = order.changeAmount,
            memberName = order.memberName,
            memberCard = order.memberCard,
            memberPoints = order.memberPoints,
            memberBalance = order.memberBalance
        )
        
        printReceipt(receiptOrder, callback)
    }
    
    fun testReceiptPrinter(callback: (Boolean, String) -> Unit) {
        deviceManager.testPrinter(callback)
    }
    
    fun openCashDrawer(callback: (Boolean, String) -> Unit) {
        deviceManager.openCashDrawer(callback)
    }
    
    fun updateCustomerDisplay(data: CustomerDisplayData) {
        // With no callback registered, the update is dropped silently.
        onCustomerDisplayUpdate?.invoke(data)
    }
    
    fun showWeighingMode(productName: String, price: Double, weight: Double) {
        // totalAmount is price times weight; for example, 12.0 and 0.5 show 6.0.
        updateCustomerDisplay(CustomerDisplayData(
            productName = productName,
            price = price,
            weight = weight,
            totalAmount = price * weight,
            displayMode = CustomerDisplayMode.WEIGHING
        ))
    }
    
    fun showCheckoutMode(totalAmount: Double, itemCount: Int, memberName: String = "") {
        // The item count travels in the product name field as a summary text.
        updateCustomerDisplay(CustomerDisplayData(
            productName = "共 $itemCount 件商品",
            totalAmount = totalAmount,
            memberName = memberName,
            displayMode = CustomerDisplayMode.CHECKOUT
        ))
    }
    
    fun showPaymentMode(paymentType: PaymentType, totalAmount: Double, qrCode: String = "") {
        updateCustomerDisplay(CustomerDisplayData(
            totalAmount = totalAmount,
            paymentQrCode = qrCode,
            paymentType = paymentType,
            displayMode = CustomerDisplayMode.PAYMENT
        ))
    }
    
    fun showCompleteMode(totalAmount: Double, changeAmount: Double = 0.0, memberPoints: Int = 0) {
        updateCustomerDisplay(CustomerDisplayData(
            totalAmount = totalAmount,
            isSettled = true,
            changeAmount = changeAmount,
            memberPoints = memberPoints,
            displayMode = CustomerDisplayMode.COMPLETE
        ))
    }
    
    fun resetCustomerDisplay() {
        updateCustomerDisplay(CustomerDisplayData(displayMode = CustomerDisplayMode.WELCOME))
    }
    
    fun executeCheckoutFlow(
        cartItems: List<WeighingItem>,
        totalAmount: Double,
        paymentMethod: PaymentMethod,
        receivedAmount: Double,
        memberName: String = "",
        memberPoints: Int = 0,
        onComplete: (Boolean, String) -> Unit
    ) {
        // The work runs as a coroutine on the main dispatcher, so this method returns at once and
        // onComplete arrives later.
        viewModelScope.launch {
            try {
                // An empty cart skips label printing, but the rest of the flow still runs.
                if (cartItems.isNotEmpty()) {
                    // Labels are printed with no template.
                    printLabelsForCart(cartItems)
                }
                
                when (paymentMethod) {
                    PaymentMethod.CASH -> {
                        // Only cash opens the drawer; the drawer result is only logged, and the
                        // flow does not wait for it.
                        openCashDrawer { success, method ->
                            Log.d(TAG, "Drawer opened: $success, method=$method")
                        }
                    }
                    else -> {}
                }
                
                // For cash, change is received minus total; for example, 100.0 received against
                // 86.5 gives 13.5. Every other method gives 0.0.
                val changeAmount = when (paymentMethod) {
                    PaymentMethod.CASH -> receivedAmount - totalAmount
                    else -> 0.0
                }
                
                showCompleteMode(totalAmount, changeAmount, memberPoints)
                
                // This empties the manager's own cart, not cartItems, which is the list the caller
                // passed in.
                clearWeighingItems()
                
                // Success is reported once the steps have been started. Print and drawer results
                // arrive through their own callbacks and do not change this outcome.
                onComplete(true, "交易完成")
                
            } catch (e: Exception) {
                // Only exceptions thrown while starting these steps land here; the message is
                // logged and handed to onComplete with a failure prefix.
                Log.e(TAG, "Checkout flow error: ${e.message}")
                onComplete(false, "交易失败: ${e.message}")
            }
        }
    }
    
    fun detectAllDevices(): List<DeviceInfo> {
        return deviceManager.detectAllDevices()
    }
    
    fun hasScaleDevice(): Boolean {
        return scaleRepository.hasAnyDevice()
    }
    
    fun initializeDevices(config: DeviceConfig, callback: (Boolean, String) -> Unit) {
        deviceManager.initializeDevices(config, callback)
    }
    
    /**
     * Disconnects the scale first, then releases the device manager. The instance stays cached in
     * the companion, so later getInstance calls return this released object.
     */
    @Throws(IOException::class)
    fun release() {
        scaleRepository.disconnect()
        deviceManager.release()
    }
}
