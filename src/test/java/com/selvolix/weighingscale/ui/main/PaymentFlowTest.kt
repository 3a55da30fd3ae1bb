/*
 * Payment tests for MainViewModel against a local server whose collections are read back through
 * onServer. A lazily built view model starts with printers and cash drawer off, and cart() sets
 * the base URL before the first access adds two 10.0 items. The cases cover a cash sale whose
 * change is partly deposited to a new member, and a member registered while the server is
 * unreachable. They also cover QR payments completed through the server or confirmed in mock mode,
 * and a QR create call that fails. restartApp clears the upload queue singleton by reflection, so
 * the next view model builds a new one and picks up stored tasks.
 */
package com.selvolix.weighingscale.ui.main

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.waitFor
import com.selvolix.weighingscale.data.model.OrderStatus
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.server.StandInServer
import com.selvolix.weighingscale.server.num
import com.selvolix.weighingscale.server.str
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** 收款：现金找零（部分转存会员，会员与流水上传）、出示收款码经后台到账、下单失败；离线登记的会员重启后上传。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaymentFlowTest {
    private val server = StandInServer()
    /**
     * The server starts when the test instance is built, so base holds its port before any test
     * runs; start(0) lets the system pick a free port.
     */
    private val base = "http://127.0.0.1:${server.start(0)}"
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val vm by lazy {
        // 不连打印机与钱箱（设置里的默认打印机地址不可调用）
        runBlocking { OfflineRepository.getInstance(app).saveSettings(CashierSettings(receiptPrinterEnabled = false, labelPrinterEnabled = false, cashDrawerEnabled = false)) }
        MainViewModel(app)
    }

    @After fun stop() = server.stop()

    /**
     * Copies a collection under the store's lock, so the test reads a snapshot while server
     * threads may still be writing.
     */
    private fun onServer(col: String) = synchronized(server.store) { server.store.all(col).toList() }

    /** 进程重新启动：上传队列单例作废，下一个 VM 新建它（从本机存储读回待传任务）。 */
    private fun restartApp() = EnhancedSyncManager::class.java.getDeclaredField("INSTANCE").run { isAccessible = true; set(null, null) }

    private fun cart(url: String = base) {
        // Setting the URL before addToCart means it is already in place when vm is first built.
        NetworkClient.getInstance(app).baseUrl = url
        vm.addToCart(Product(name = "矿泉水", price = 10.0), quantity = 2)
    }

    @Test fun cashWithChangeDepositedToANewMemberSavesTheOrder() {
        cart()
        vm.submitPayment(PaymentMethod.CASH, 50.0, 25.0, "13800000000")
        waitFor { vm.uiState.value.orderComplete }
        val order = vm.uiState.value.lastOrder!!
        // 50.0 paid against 20.0 leaves 30.0: 25.0 is recorded as cash change and 5.0 is deposited
        // to the member's balance.
        assertEquals(25.0, order.changeAmount, 0.001)
        assertEquals(5.0, order.changeToBalance, 0.001)
        assertTrue(vm.uiState.value.cartItems.isEmpty())
        // The order must be stored locally as PAID.
        waitFor { runBlocking { vm.offlineRepository.getOrders() }.any { it.id == order.id && it.status == OrderStatus.PAID } }
        waitFor { runBlocking { vm.offlineRepository.searchMember("13800000000") }?.balance == 5.0 }
        // 新会员（手机号即卡号）与转存流水经上传队列到服务器
        waitFor { onServer("members").any { it.str("card_number") == "13800000000" && it.num("balance") == 5.0 } }
        // The deposit is also uploaded as a RECHARGE record of 5.0 linked to the order's id.
        waitFor { onServer("balance_records").any { it.str("type") == "RECHARGE" && it.num("amount") == 5.0 && it.str("orderId") == order.id } }
    }

    @Test fun memberRegisteredWhileTheServerIsDownReachesItAfterTheNextStart() {
        restartApp()
        // Port 1 serves as the unreachable server for the registration.
        NetworkClient.getInstance(app).baseUrl = "http://127.0.0.1:1"
        MainViewModel(app).registerMemberByPhone("13900000077")
        waitFor { runBlocking { vm.offlineRepository.searchMember("13900000077") } != null }
        restartApp()
        NetworkClient.getInstance(app).baseUrl = base
        // A fresh view model after the restart uploads the stored registration once the server is
        // reachable.
        MainViewModel(app)
        waitFor { onServer("members").any { it.str("phone") == "13900000077" } }
    }

    @Test fun qrPaymentCompletesOncePaidThroughTheBackend() {
        cart()
        vm.startQrPayment(PaymentMethod.WECHAT)
        waitFor { vm.uiState.value.qrPayState.outTradeNo.isNotEmpty() }
        // 顾客扫码付款（后台收款页），轮询查到 PAID 后完成
        OkHttpClient().newCall(Request.Builder().url(vm.uiState.value.qrPayState.qrContent).build()).execute().close()
        waitFor { vm.uiState.value.orderComplete }
        // The order's single WeChat payment equals the 20.0 total.
        assertEquals(20.0, vm.uiState.value.lastOrder!!.payments.single { it.method == PaymentMethod.WECHAT }.amount, 0.001)
    }

    @Test fun qrPaymentConfirmedInMockModeCompletesOnce() {
        cart()
        vm.startQrPayment(PaymentMethod.WECHAT)
        waitFor { vm.uiState.value.qrPayState.mock }
        // 确认已支付停下的是轮询：下单回包早于协程挂起到达时，qrPayJob 曾指向已结束的下单任务（约 20 次一回），轮询一秒后再完成一单
        assertTrue(vm.qrPayJob!!.isActive)
        vm.confirmMockPayment()
        waitFor { vm.uiState.value.orderComplete }
        // Fifteen rounds of 100 ms looper time with short real sleeps give 1.5 s of looper time.
        // That is long enough for a late poll to complete a second order, so exactly one order
        // must remain.
        repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
        assertEquals(1, vm.uiState.value.orders.size)
    }

    @Test fun qrCreateFailureShowsTheErrorAndMakesNoOrder() {
        cart("http://127.0.0.1:1")
        vm.startQrPayment(PaymentMethod.WECHAT)
        // With the server unreachable, QR creation ends with status ERROR.
        waitFor { vm.uiState.value.qrPayState.status == "ERROR" }
        assertTrue(vm.uiState.value.qrPayState.error.isNotEmpty())
        // No order is created and the cart keeps its single line.
        assertTrue(vm.uiState.value.lastOrder == null && vm.uiState.value.cartItems.size == 1)
    }
}
