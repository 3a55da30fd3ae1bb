/*
 * Issues coupons through CouponService from the repository's templates and members, with uploads
 * pointed at a port that cannot be reached. One test walks a template limited to two: one welcome
 * coupon, one of three batch issues, then nothing. Between steps it polls issuedCount and restores
 * the repository's templates and members at the end. The other test makes 500 codes and checks
 * that none repeat.
 */
package com.selvolix.weighingscale.service

import android.app.Application
import com.selvolix.weighingscale.data.model.AutoIssueRule
import com.selvolix.weighingscale.data.model.AutoIssueTrigger
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.data.repository.OfflineRepository
import com.selvolix.weighingscale.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** 发券：限量模板的库存、券码各不相同。上传队列指向不可达的本机端口 1。 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CouponServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shared instances: what this test writes outlives it, hence the restore in finally.
     */
    private val repo = OfflineRepository.getInstance(context)
    private val coupons = CouponService.getInstance(context)

    @Before fun offline() { NetworkClient.getInstance(context).baseUrl = "http://127.0.0.1:1" }

    /** 读到写了一半的文件时为 null，等待接着轮询 */
    private fun issued() = runBlocking { repo.getCouponTemplates() }.firstOrNull { it.id == "t1" }?.issuedCount

    @Test
    fun aLimitedTemplateStopsIssuingWhenItsStockIsUsed() {
        val templatesBefore = runBlocking { repo.getCouponTemplates() }
        val membersBefore = runBlocking { repo.getMembers() }
        try {
            // totalQuantity 2 with a new-member auto-issue rule.
            runBlocking { repo.saveCouponTemplates(listOf(CouponTemplate(id = "t1", name = "限量券", totalQuantity = 2, autoIssueRules = listOf(AutoIssueRule(AutoIssueTrigger.NEW_MEMBER))))) }
            // The welcome coupon takes the first of the two.
            assertEquals(1, runBlocking { coupons.issueWelcomeCoupon(Member(name = "甲")) }.size)
            waitFor { issued() == 1 }
            // 批量发给三位会员：只剩一张
            runBlocking { repo.saveMembers(listOf(Member(name = "乙"), Member(name = "丙"), Member(name = "丁"))) }
            // Three members, one coupon left: succeeded is 1.
            assertEquals(1, runBlocking { coupons.batchIssueCoupon(repo.getCouponTemplates().single()) }.succeeded)
            waitFor { issued() == 2 }
            // Stock used up: a further new member gets nothing.
            assertTrue(runBlocking { coupons.issueWelcomeCoupon(Member(name = "戊")) }.isEmpty())
        } finally {
            // Restores the earlier data even when an assertion fails.
            runBlocking { repo.saveMembers(membersBefore); repo.saveCouponTemplates(templatesBefore) }
        }
    }

    @Test
    fun couponCodesMadeTogetherAreDistinct() {
        // Collected into a set: any duplicate would make the size smaller than 500.
        assertEquals(500, List(500) { coupons.generateCouponCode() }.toSet().size)
    }
}
