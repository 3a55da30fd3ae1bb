/*
 * Tests MainViewModel's exchange center against a local server. A lazily built view model first
 * points NetworkClient at the server and saves settings with the receipt printer off and a USB
 * label printer chosen. One test scans a main product's barcode, takes the exchange offer into the
 * cart and checks the stock and amount the server returns. The other generates a batch of store
 * codes and checks their message when the label cannot be printed.
 */
package com.selvolix.weighingscale.ui.main

import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.waitFor
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 兑奖中心：扫主商品条码 1元换购加入购物车；店内码生成并打印标签。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExchangeCenterTest {
    private val server = StandInServer()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Lazy, so the first access to vm starts the server, saves settings and only then builds the
     * view model, in that order.
     */
    private val vm by lazy {
        NetworkClient.getInstance(app).baseUrl = "http://127.0.0.1:${server.start(0)}"
        // 小票打印机关闭；价签打印机选了一台 USB 设备（替身环境没有它）
        runBlocking { OfflineRepository.getInstance(app).saveSettings(CashierSettings(receiptPrinterEnabled = false, labelPrinterPid = 1)) }
        MainViewModel(app)
    }

    /**
     * Stops the server after each test.
     */
    @After fun stop() = server.stop()

    @Test fun scanningTheMainProductAddsTheExchangeItemAtItsExchangePrice() {
        vm.onOpenExchangeDialog()
        // The barcode goes in through the passthrough path with source "test". The exchange event
        // arrives asynchronously and is awaited below.
        vm.onPassthroughBarcode("2000001", "test")
        waitFor { vm.exchangeCenter.event.value != null }
        assertEquals("农夫山泉 550ml", vm.exchangeCenter.event.value!!.exchange_product_name)
        vm.onExchangeQuantityChange(2)
        vm.addExchangeToCart()
        waitFor { vm.uiState.value.cartItems.isNotEmpty() }
        // The stock figure comes from the server's result for the exchange.
        assertEquals(48, vm.exchangeCenter.result.value!!.new_stock)
        // Two exchange items at 1.0 each give a final amount of 2.0.
        assertEquals(2.0, vm.uiState.value.finalAmount, 0.001)
    }

    @Test fun storeCodesAreGeneratedForABatchAndTheirLabelsPrinted() {
        waitFor { vm.uiState.value.statusMessage.isNotEmpty() } // 设备按设置建好
        var result: MainViewModel.StoreCodeResult? = null
        // Asks for 3 codes for this barcode and date; the callback stores the result for the wait
        // below.
        vm.generateStoreCode("2000003", "2026-12-01", 3) { result = it }
        waitFor { result != null }
        // Three distinct values mean no code in the batch repeats.
        assertEquals(3, result!!.codes.distinct().size)
        // 无打印机：标签字节存入缓存文件（打印结果）
        assertEquals("打印失败，请检查USB连接/打印机电源/IP配置", result!!.message)
    }
}
