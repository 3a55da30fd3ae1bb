package com.selvolix.weighingscale.server

import androidx.test.core.app.ApplicationProvider
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.remote.SyncManager
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 同步设置里填入替身服务器地址后，完整同步把它的商品、会员、促销、优惠券和模板存入本地。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncManagerStandInTest {
    private val server = StandInServer()

    @After fun stop() = server.stop()

    @Test fun syncAllFillsTheOfflineRepository() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        NetworkClient.getInstance(context).baseUrl = "http://127.0.0.1:${server.start(0)}"
        var error: String? = "not finished"
        SyncManager.getInstance(context).syncAll(object : SyncManager.SyncCallback {
            override fun onStart() {}
            override fun onProgress(current: Int, total: Int, message: String) {}
            override fun onSuccess() { error = null }
            override fun onError(message: String) { error = message }
        })
        assertNull(error)

        val repo = OfflineRepository.getInstance(context)
        assertEquals(listOf("红富士苹果", "香蕉", "西红柿", "可口可乐 500ml", "农夫山泉 550ml"), repo.getProducts().map { it.name })
        assertEquals(setOf("李华", "王强"), repo.getMembers().map { it.name }.toSet())
        assertEquals(2, repo.getPromotions().size)
        assertEquals(listOf("满50减5", "全场95折"), repo.getCouponTemplates().map { it.name })
        assertEquals("门店小票", repo.getReceiptTemplates().single { it.id == "rt1" }.name)
    }
}
