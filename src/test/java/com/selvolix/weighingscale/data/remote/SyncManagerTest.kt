/*
 * Runs a full sync against a StandInServer on a free port. It checks that products, members,
 * promotions, coupon templates and receipt templates reach the OfflineRepository, and that a
 * locally saved order is uploaded and marked SYNCED. It then checks that a coupon sync returning
 * one changed template keeps the other. runBlocking keeps the suspend calls in order on the test
 * thread.
 */
package com.selvolix.weighingscale.data.remote

import android.app.Application
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.SyncStatus
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncManagerTest {
    private val server = StandInServer()
    private val context = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    @Test
    fun syncAllPullsCatalogueAndUploadsPendingOrders() = runBlocking {
        NetworkClient.getInstance(context).baseUrl = "http://127.0.0.1:${server.start(0)}"
        val repo = OfflineRepository.getInstance(context)
        // Saved before syncAll so the upload part of the sync has an order to send.
        repo.saveOrder(Order(orderNo = "T1", finalAmount = 12.5))
        val events = mutableListOf<String>()
        // events records each callback, so the test can tell a single success from any error
        // message.
        SyncManager(context).syncAll(object : SyncManager.SyncCallback {
            override fun onStart() {}
            override fun onProgress(current: Int, total: Int, message: String) {}
            override fun onSuccess() { events += "ok" }
            override fun onError(message: String) { events += message }
        })
        // Exactly one success and no error message.
        assertEquals(listOf("ok"), events)
        assertEquals(5, repo.getProducts().size)
        assertEquals("88000001", repo.getMembers().first { it.id == "m1" }.cardNumber)
        assertEquals(listOf("水果"), repo.getPromotions().first { it.id == "pr1" }.categories)
        assertEquals(listOf("满50减5", "全场95折"), repo.getCouponTemplates().map { it.name })
        assertEquals("门店小票", repo.getReceiptTemplates().single { it.id == "rt1" }.name)
        assertEquals(SyncStatus.SYNCED, repo.getOrders().single { it.orderNo == "T1" }.syncStatus)
        assertTrue(NetworkClient.getInstance(context).lastSyncTime > 0)
        // 再同步只带来改过的模板：其余本地模板仍在
        Thread.sleep(5)
        // Holds the store's lock, as the server does while handling requests.
        synchronized(server.store) { server.store.touch(server.store.find("coupons", "ct1")!!) }
        assertTrue(SyncManager(context).syncCoupons().isSuccess)
        // Both names stay, in order: a sync bringing only ct1 must not drop the other template.
        assertEquals(listOf("满50减5", "全场95折"), repo.getCouponTemplates().map { it.name })
    }
}
