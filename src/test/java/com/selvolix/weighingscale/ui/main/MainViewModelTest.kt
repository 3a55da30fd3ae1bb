/*
 * Unit-level checks of MainViewModel built on the Robolectric application. Each test seeds the
 * offline repository, builds a view model and drives it directly or through the handler and action
 * classes. It then polls with await, which idles the main looper between checks, until the state
 * or the repository shows the expected result. The cases cover line editing with a custom total,
 * suspending and resuming, stock-in by barcode, unknown and weight-code scans, expiry alerts,
 * separate weighed lines, the starting rounding choice and persisted template selections.
 */
package com.selvolix.weighingscale.ui.main

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.data.model.RoundingType
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 收银台 VM 的规则：改行、挂单取单、入库、未知条码新增、模板选择。 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * apple is weighed and priced per 斤 with stock 10; the stock-in test adds to that 10.
     */
    private val apple = Product(id = "p1", barcode = "2000001", name = "苹果", price = 5.0, unit = "斤", isWeighted = true, isStandard = false, stock = 10)
    private val tea = Product(id = "p2", barcode = "6900002", name = "绿茶", price = 100.0)

    /**
     * Seeds both products and printer-off settings, then waits until the new view model lists both
     * products, so each test starts with the catalog loaded.
     */
    private fun vm(): MainViewModel {
        runBlocking { OfflineRepository.getInstance(app).saveProducts(listOf(apple, tea)) }
        runBlocking { OfflineRepository.getInstance(app).saveSettings(CashierSettings(receiptPrinterEnabled = false, labelPrinterEnabled = false)) }
        return MainViewModel(app).also { v -> await { v.uiState.value.products.size == 2 } }
    }

    /**
     * Polls for up to 30 s: idles the main looper so posted work runs, checks the condition,
     * sleeps 10 ms, and throws AssertionError on timeout.
     */
    private fun await(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("condition not met")
    }

    @Test
    fun editJinPricedLineWithCustomTotal() {
        val v = vm()
        v.addToCart(apple, 1.5)
        assertEquals(15.0, v.uiState.value.finalAmount, 0.001) // 5 元/斤 = 10 元/kg × 1.5 kg
        val item = v.uiState.value.cartItems.single()
        // Editing the line with a total of 12.0 gives a final amount of 12.0, and a discount of
        // 3.0, which is 15.0 − 12.0.
        UpdateCartItemHandler(item, v)(1, 1.5, 5.0, 1.0, 12.0)
        assertEquals(12.0, v.uiState.value.finalAmount, 0.001)
        assertEquals(3.0, v.uiState.value.discountAmount, 0.001)
    }

    @Test
    fun suspendThenResumeRestoresTheCart() {
        val v = vm()
        v.addToCart(tea, quantity = 2)
        v.suspendOrder("稍后来取")
        await { v.uiState.value.suspendedOrders.size == 1 }
        // Suspending with a note empties the cart.
        assertTrue(v.uiState.value.cartItems.isEmpty())
        v.resumeOrder(v.uiState.value.suspendedOrders.single().id)
        await { v.uiState.value.suspendedOrders.isEmpty() }
        assertEquals(2, v.uiState.value.cartItems.single().quantity)
        // Resuming by the suspended order's id restores quantity 2, and 2 × 100.0 gives 200.0.
        assertEquals(200.0, v.uiState.value.finalAmount, 0.001)
    }

    @Test
    fun stockInByBarcodeRaisesStockAndLogsIt() {
        val v = vm()
        var result: Pair<Boolean, String?>? = null
        v.stockIn("6900404", 1) { ok, msg -> result = ok to msg }
        await { result != null }
        // A barcode no product has makes stock-in report failure.
        assertFalse(result!!.first)
        // Reset so the next await waits for the second callback rather than seeing the first.
        result = null
        v.stockIn("2000001", 5) { ok, msg -> result = ok to msg }
        await { result != null && v.inventoryLogs.value.isNotEmpty() }
        assertTrue(result!!.first)
        // apple's stock goes from 10 to 15, and the newest log entry records the delta of 5.
        assertEquals(15, v.storeStock.value.first { it.productId == "p1" }.stock)
        assertEquals(5, v.inventoryLogs.value.first().delta)
    }

    @Test
    fun unknownBarcodeOpensPrefilledAddDialogAndSavingAddsToCart() {
        val v = vm()
        // handleBarcodeScan suspends, so runBlocking waits for the scan to finish.
        runBlocking { v.handleBarcodeScan("6900999") }
        assertTrue(v.uiState.value.showAddProductDialog)
        assertEquals("6900999", v.uiState.value.pendingBarcode)
        // Saving the new product closes the dialog, adds the product to the cart and stores it
        // where lookup by barcode finds it.
        AddProductAction(v)(Product(id = "p9", barcode = "6900999", name = "酸奶", price = 6.0))
        await { v.uiState.value.cartItems.isNotEmpty() }
        assertFalse(v.uiState.value.showAddProductDialog)
        assertEquals("酸奶", runBlocking { OfflineRepository.getInstance(app).getProductByBarcode("6900999") }?.name)
    }

    @Test
    fun weightCodeAddsPluProductWithCodeWeightAndExpiredAsksFirst() {
        val v = vm()
        val pork = Product(id = "p3", barcode = "12345", name = "猪肉", price = 20.0, isWeighted = true)
        // milk carries expiryDate 1L, which the scan below reports as expired.
        val milk = Product(id = "p4", barcode = "6900004", name = "牛奶", price = 8.0, hasExpiryDate = true, expiryDate = 1L)
        runBlocking { OfflineRepository.getInstance(app).saveProducts(listOf(apple, tea, pork, milk)) }
        runBlocking { v.handleBarcodeScan("2512345015000") } // PLU 12345，1500 g
        // The 1500 g in the code becomes a cart weight of 1.5 kg for p3.
        assertEquals(1.5, v.uiState.value.cartItems.single { it.product.id == "p3" }.weight, 0.0001)
        runBlocking { v.handleBarcodeScan("6900004") }
        assertTrue(v.uiState.value.expiryAlert!!.expired)
        // While the expiry alert is open, the expired product is not yet in the cart.
        assertEquals(1, v.uiState.value.cartItems.size)
        // Dismissing with true adds the product anyway, as the last line.
        v.dismissScanAlert(true)
        assertEquals("p4", v.uiState.value.cartItems.last().product.id)
    }

    @Test
    fun sameWeighedProductAgainIsANewLine() {
        val v = vm()
        v.addToCart(apple, 1.0)
        v.addToCart(apple, 0.5)
        // The same weighed product added twice gives two lines, 1.0 and 0.5, not one merged line
        // of 1.5.
        assertEquals(listOf(1.0, 0.5), v.uiState.value.cartItems.map { it.weight })
    }

    @Test
    fun roundingChoiceStartsFromTheAutoRoundingSetting() {
        runBlocking { OfflineRepository.getInstance(app).saveSettings(CashierSettings(roundingEnabled = false, roundingType = RoundingType.JIAO,
            receiptPrinterEnabled = false, labelPrinterEnabled = false)) }
        val v = MainViewModel(app)
        // Waits for the saved settings to load, so the check below is not made against defaults.
        await { v.uiState.value.settings.roundingType == RoundingType.JIAO }
        // With automatic rounding off, the current choice starts at NONE even though the settings
        // hold JIAO.
        assertEquals(RoundingType.NONE, v.uiState.value.roundingType)
    }

    @Test
    fun selectedTemplatesArePersisted() {
        val v = vm()
        val repo = OfflineRepository.getInstance(app)
        SelectReceiptTemplateHandler(v)(ReceiptTemplate(name = "门店小票"))
        SelectLabelTemplateHandler(v)(LabelTemplate(name = "标准价签"))
        // Passes once the repository returns both selected names; the repository calls suspend, so
        // they run inside runBlocking.
        await { runBlocking { repo.getSelectedReceiptTemplate()?.name == "门店小票" && repo.getSelectedLabelTemplate()?.name == "标准价签" } }
    }
}
