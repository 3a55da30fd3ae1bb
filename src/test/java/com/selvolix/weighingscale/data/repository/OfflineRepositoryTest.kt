/*
 * Checks three behaviours of OfflineRepository's file storage under Robolectric. Barcode lookup
 * ignores surrounding spaces and leading zeros, and saving a member coupon replaces by id without
 * touching other members. A truncated orders file is moved aside on the next save. Repositories
 * are built directly on the application context and share data only through files in dataDir.
 */
package com.selvolix.weighingscale.data.repository

import android.app.Application
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.Product
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineRepositoryTest {

    @Test
    fun savedProductsAreFoundByBarcodeAlsoWithLeadingZeros() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        OfflineRepository(context).saveProducts(
            listOf(Product(id = "p1", barcode = "123", name = "苹果"), Product(id = "p2", barcode = "0456", name = "香蕉"))
        )
        // A fresh repository reads the file the first one wrote.
        val repo = OfflineRepository(context)
        // Spaces are trimmed: " 123 " finds p1.
        assertEquals("p1", repo.getProductByBarcode(" 123 ")?.id)
        // Extra leading zeros on the query still match the stored 123.
        assertEquals("p1", repo.getProductByBarcode("00123")?.id)
        // Leading zeros on the stored side are ignored too: 0456 matches 456.
        assertEquals("p2", repo.getProductByBarcode("456")?.id)
        // An all-zero query finds no product.
        assertNull(repo.getProductByBarcode("000"))
    }

    @Test
    fun savingOneMembersCouponKeepsTheOtherMembersCoupons() = runBlocking {
        val repo = OfflineRepository(RuntimeEnvironment.getApplication())
        repo.saveMemberCoupon(MemberCoupon(id = "c1", memberId = "m1", code = "A1"))
        repo.saveMemberCoupon(MemberCoupon(id = "c2", memberId = "m2", code = "B1"))
        // Same id c1 again: replaces A1 instead of adding a second coupon.
        repo.saveMemberCoupon(MemberCoupon(id = "c1", memberId = "m1", code = "A2"))
        assertEquals(listOf("A2"), repo.getMemberCoupons("m1").map { it.code })
        // m2's coupon is still found by its code after m1's was replaced.
        assertEquals("c2", repo.getMemberCouponByCode("B1")?.id)
    }

    @Test
    fun anUnreadableOrdersFileIsKeptAsideAndTheNextOrderIsSaved() = runBlocking {
        val repo = OfflineRepository(RuntimeEnvironment.getApplication())
        // A write cut short leaves half an order list behind.
        File(repo.dataDir, "orders.json").writeText("""[{"id":"o1","orderNo":"A""")
        // Saving must succeed despite the unreadable file.
        repo.saveOrder(Order(id = "o2", orderNo = "B2"))
        assertEquals(listOf("B2"), repo.getOrders().map { it.orderNo })
        // The broken file is renamed with a bad- suffix, not deleted or overwritten.
        val aside = repo.dataDir.listFiles { f -> f.name.startsWith("orders.json.bad-") }!!
        // The moved file keeps the truncated content.
        assertTrue(aside.single().readText().startsWith("[{\"id\":\"o1\""))
    }
}
