/*
 * Issues member coupons from templates, redeems them against orders, and answers queries about a
 * member's coupons, all through the offline repository. Issue, redeem and cancel check their rules
 * at once and return a result right away. Their writes run later on a background IO scope, and
 * issue and redeem also queue changes to the sync manager. Issuing writes one at a time under a
 * mutex, and redemption holds a coupon's code in an in-memory set until its writes finish. The
 * purchase, welcome, birthday and upgrade methods pick templates by trigger and call issueCoupon,
 * as does batchIssueCoupon once per filtered member.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log

import com.selvolix.weighingscale.data.model.AutoIssueTrigger
import com.selvolix.weighingscale.data.model.CouponDistribution
import com.selvolix.weighingscale.data.model.CouponRedemption
import com.selvolix.weighingscale.data.model.CouponSource
import com.selvolix.weighingscale.data.model.CouponTemplate
import com.selvolix.weighingscale.data.model.CouponTemplateStatus
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.MemberCouponStatus
import com.selvolix.weighingscale.data.model.MemberLevel
import com.selvolix.weighingscale.data.model.MemberStatus
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager
import com.selvolix.weighingscale.data.repository.OfflineRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * 优惠券服务
 * 
 * 功能：
 * 1. 优惠券发放
 * 2. 优惠券核销
 * 3. 优惠券查询
 * 4. 自动发券规则执行
 */
class CouponService private constructor(private val context: Context) {
    
    /**
     * Every read and write of templates, coupons, distributions, redemptions and members in this
     * class goes through this repository.
     */
    private val localRepository = OfflineRepository.getInstance(context)
    private val syncManager = EnhancedSyncManager.getInstance(context)
    /**
     * Background scope on the IO dispatcher for the launched saves; with a SupervisorJob, one
     * failed save does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val secureRandom = SecureRandom()
    /**
     * Concurrent set of codes now being redeemed: add returns false for a code already in it, so a
     * second redemption of the same code is refused until the first one's writes finish and remove
     * it.
     */
    private val redeemingCodes = ConcurrentHashMap.newKeySet<String>()
    /** 发券的保存各自读改写整份券与模板文件：一次只做一份 */
    private val saveMutex = Mutex()
    /**
     * Last millisecond handed out by generateCouponCode; it is read and written only under that
     * method's lock and never goes down.
     */
    private var lastCodeTime = 0L
    
    companion object {
        private const val TAG = "CouponService"
        
        /**
         * Volatile lets the unlocked first read in getInstance see an instance written inside the
         * lock by another thread.
         */
        @Volatile
        private var instance: CouponService? = null
        
        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two instances; only the application context is kept.
         */
        fun getInstance(context: Context): CouponService {
            return instance ?: synchronized(this) {
                instance ?: CouponService(context.applicationContext).also { instance = it }
            }
        }
    }
    
    // ==================== 发放操作 ====================
    
    /**
     * 为会员发放优惠券
     */
    fun issueCoupon(
        member: Member,
        couponTemplate: CouponTemplate,
        quantity: Int = 1,
        operatorId: String = "",
        operatorName: String = ""
    ): IssueCouponResult {
        // 检查模板是否有效
        if (couponTemplate.status != CouponTemplateStatus.ACTIVE) {
            // Checks run in order (template status, member level, stock), and the first failure
            // returns before any coupon is built or saved.
            return IssueCouponResult(
                success = false,
                message = "优惠券模板已停用"
            )
        }
        
        // 检查会员等级是否符合
        if (!couponTemplate.applicableLevels.contains(member.level)) {
            // The member's level must appear in applicableLevels exactly; an empty list rejects
            // every member.
            return IssueCouponResult(
                success = false,
                message = "${member.level.displayName}不可领取此优惠券"
            )
        }
        
        // 检查库存
        if (couponTemplate.totalQuantity > 0 && 
            couponTemplate.issuedCount + quantity > couponTemplate.totalQuantity) {
            // A totalQuantity of zero or less means no limit. Example: total 100, issued 98:
            // quantity 3 gives 101 > 100 and is refused, quantity 2 gives exactly 100 and passes.
            return IssueCouponResult(
                success = false,
                message = "优惠券库存不足"
            )
        }
        
        // 创建优惠券
        val coupons = mutableListOf<MemberCoupon>()
        // Coupons and distributions are added in step, so index i of each list refers to the same
        // code when they are queued for sync.
        val distributions = mutableListOf<CouponDistribution>()
        
        // A quantity of zero or less makes no coupons, yet the result still reports success with
        // an issuedCount of 0.
        repeat(quantity) {
            val couponCode = generateCouponCode()
            val now = System.currentTimeMillis()
            // validDays > 0 gives each coupon a rolling expiry from its own creation time, and the
            // 1000L makes the sum a Long. Example: 7 days adds 604,800,000 ms. Otherwise the
            // template's fixed validTo is copied.
            val validTo = if (couponTemplate.validDays > 0) {
                now + couponTemplate.validDays * 24 * 3600 * 1000L
            } else {
                couponTemplate.validTo
            }
            
            val coupon = MemberCoupon(
                couponId = couponTemplate.id,
                memberId = member.id,
                code = couponCode,
                name = couponTemplate.name,
                type = couponTemplate.type,
                value = couponTemplate.value,
                minAmount = couponTemplate.minAmount,
                maxDiscount = couponTemplate.maxDiscount,
                applicableProducts = couponTemplate.applicableProducts,
                applicableCategories = couponTemplate.applicableCategories,
                validFrom = now,
                validTo = validTo,
                source = CouponSource.MANUAL,
                distributedBy = operatorId,
                distributedAt = now
            )
            coupons.add(coupon)
            
            // 创建发放记录
            distributions.add(
                CouponDistribution(
                    couponId = couponTemplate.id,
                    memberId = member.id,
                    memberCard = member.cardNumber,
                    code = couponCode,
                    source = CouponSource.MANUAL,
                    distributedBy = operatorId,
                    distributedByName = operatorName,
                    reason = "手动发放: ${couponTemplate.name}"
                )
            )
        }
        
        // 保存到数据库
        scope.launch { saveMutex.withLock {
            // Inside the lock the whole template list is read, this template's count is raised and
            // the list is written back; two issues writing at once could otherwise read the same
            // list and lose one increment.
            coupons.forEach { localRepository.saveMemberCoupon(it) }
            distributions.forEach { localRepository.saveCouponDistribution(it) }
            // 模板已发放数量随之增加，库存检查才有效
            localRepository.saveCouponTemplates(localRepository.getCouponTemplates().map {
                // The increment starts from the stored template's issuedCount, not from the
                // caller's copy, and only the entry with the matching id changes.
                if (it.id == couponTemplate.id) it.copy(issuedCount = it.issuedCount + coupons.size) else it
            })
            
            // 添加到同步队列
            coupons.forEachIndexed { index, coupon ->
                syncManager.queueCouponIssue(distributions[index], coupon)
            }
        } }
        
        // This returns before the launched save runs, so an immediate repository read may not yet
        // show these coupons or the new issuedCount.
        return IssueCouponResult(
            success = true,
            message = "成功发放 ${coupons.size} 张优惠券",
            issuedCount = coupons.size,
            coupons = coupons
        )
    }
    
    /**
     * 自动发券 - 消费赠券
     */
    suspend fun autoIssueCouponOnPurchase(
        member: Member,
        orderAmount: Double,
        orderId: String
    ): List<MemberCoupon> {
        val issuedCoupons = mutableListOf<MemberCoupon>()
        
        // 获取所有优惠券模板
        val templates = localRepository.getCouponTemplates()
        
        // Each template is checked on its own, so one order can earn coupons from several
        // templates.
        templates.forEach { template ->
            // 检查自动发券规则（取第一条满额规则）
            val matchingRule = template.autoIssueRules.find { rule ->
                rule.trigger == AutoIssueTrigger.ORDER_AMOUNT_THRESHOLD
            }
            
            // Only the first ORDER_AMOUNT_THRESHOLD rule of a template counts, and the threshold
            // is inclusive: an order of 100 meets a threshold of 100.
            if (matchingRule != null && orderAmount >= matchingRule.threshold) {
                // Going through issueCoupon keeps the status, level and stock checks, with empty
                // operator fields and a MANUAL source.
                val result = issueCoupon(
                    member = member,
                    couponTemplate = template,
                    quantity = matchingRule.quantity
                )
                
                // Failed issues are dropped without a message; the caller sees only the coupons
                // made.
                if (result.success) {
                    issuedCoupons.addAll(result.coupons)
                }
            }
        }
        
        return issuedCoupons
    }
    
    /**
     * 新会员发券
     */
    suspend fun issueWelcomeCoupon(member: Member): List<MemberCoupon> {
        // Every template with any NEW_MEMBER rule issues one coupon through issueCoupon; failures
        // add nothing to the list.
        val templates = localRepository.getCouponTemplates()
            .filter { template ->
                template.autoIssueRules.any { it.trigger == AutoIssueTrigger.NEW_MEMBER }
            }
        
        return templates.flatMap { template ->
            val result = issueCoupon(member, template)
            if (result.success) result.coupons else emptyList()
        }
    }
    
    /**
     * 生日发券
     */
    suspend fun issueBirthdayCoupon(member: Member): List<MemberCoupon> {
        // Same pattern as the welcome coupons, selecting templates by their BIRTHDAY rules.
        val templates = localRepository.getCouponTemplates()
            .filter { template ->
                template.autoIssueRules.any { it.trigger == AutoIssueTrigger.BIRTHDAY }
            }
        
        return templates.flatMap { template ->
            val result = issueCoupon(member, template)
            if (result.success) result.coupons else emptyList()
        }
    }
    
    /**
     * 等级升级发券
     */
    suspend fun issueUpgradeCoupon(
        member: Member,
        oldLevel: MemberLevel,
        newLevel: MemberLevel
    ): List<MemberCoupon> {
        // Templates are picked by the LEVEL_UPGRADE trigger alone; the level check inside
        // issueCoupon uses member.level.
        val templates = localRepository.getCouponTemplates()
            .filter { template ->
                template.autoIssueRules.any { 
                    it.trigger == AutoIssueTrigger.LEVEL_UPGRADE 
                }
            }
        
        return templates.flatMap { template ->
            val result = issueCoupon(member, template)
            if (result.success) result.coupons else emptyList()
        }
    }
    
    // ==================== 核销操作 ====================
    
    /**
     * 核销优惠券
     */
    fun redeemCoupon(
        memberCoupon: MemberCoupon,
        member: Member,
        orderId: String,
        orderNo: String,
        orderAmount: Double,
        branchId: String,
        branchName: String,
        operatorId: String,
        operatorName: String
    ): RedeemCouponResult {
        // 检查优惠券是否有效
        val validationResult = validateCoupon(memberCoupon, orderAmount)
        // Validation comes before the code is claimed, so a rejected coupon never enters
        // redeemingCodes.
        if (!validationResult.valid) {
            return RedeemCouponResult(
                success = false,
                message = validationResult.message ?: "优惠券不可用"
            )
        }
        
        // Claims the code; if another redemption of this code has not finished saving, this one is
        // refused.
        if (!redeemingCodes.add(memberCoupon.code)) {
            return RedeemCouponResult(
                success = false,
                message = "优惠券已使用"
            )
        }
        
        // 计算可用优惠金额
        val discountAmount = memberCoupon.calculateDiscount(orderAmount, emptyList())
        
        // 更新优惠券状态
        val updatedCoupon = memberCoupon.copy(
            status = MemberCouponStatus.USED,
            orderId = orderId,
            usedAt = System.currentTimeMillis()
        )
        
        // 创建核销记录
        val redemption = CouponRedemption(
            memberCouponId = memberCoupon.id,
            couponCode = memberCoupon.code,
            memberId = member.id,
            memberCard = member.cardNumber,
            orderId = orderId,
            orderNo = orderNo,
            discountAmount = discountAmount,
            originalAmount = orderAmount,
            redeemedBy = operatorId,
            redeemedByName = operatorName,
            branchId = branchId,
            branchName = branchName
        )
        
        // 保存到数据库
        scope.launch {
            // The finally block releases the code even if a save throws. After that, the stored
            // USED status is what stops a later redemption read from the repository.
            try {
                // The coupon's new state is saved first, then the redemption record, and only then
                // is the redemption queued for sync.
                localRepository.saveMemberCoupon(updatedCoupon)
                localRepository.saveCouponRedemption(redemption)
                syncManager.queueCouponRedeem(redemption)
            } finally {
                redeemingCodes.remove(memberCoupon.code)
            }
        }
        
        // finalAmount is the order amount less the computed discount. Example: an order of 100
        // with a discount of 15 gives 85.
        return RedeemCouponResult(
            success = true,
            discountAmount = discountAmount,
            finalAmount = orderAmount - discountAmount,
            couponName = memberCoupon.name,
            couponCode = memberCoupon.code
        )
    }
    
    /**
     * 通过优惠券码查找优惠券
     */
    suspend fun findCouponByCode(code: String): MemberCoupon? {
        // Looks the coupon up in the local repository only; null means no coupon has this code.
        return localRepository.getMemberCouponByCode(code)
    }
    
    /**
     * 通过优惠券码核销
     */
    suspend fun redeemCouponByCode(
        code: String,
        orderId: String,
        orderNo: String,
        orderAmount: Double,
        branchId: String,
        branchName: String,
        operatorId: String,
        operatorName: String
    ): RedeemCouponResult {
        // 查找优惠券
        val coupon = findCouponByCode(code)
            ?: return RedeemCouponResult(
                success = false,
                message = "优惠券不存在"
            )
        
        // Only UNUSED coupons go on to the member lookup and redemption. Any other status is
        // reported through its getStatusText().
        if (coupon.status != MemberCouponStatus.UNUSED) {
            return RedeemCouponResult(
                success = false,
                message = "优惠券已${coupon.getStatusText()}"
            )
        }
        
        // 获取会员信息
        val member = localRepository.getMemberById(coupon.memberId)
            ?: return RedeemCouponResult(
                success = false,
                message = "会员不存在"
            )
        
        // The member is the one stored on the coupon, and redeemCoupon checks the dates and
        // minimum amount again before claiming the code.
        return redeemCoupon(
            memberCoupon = coupon,
            member = member,
            orderId = orderId,
            orderNo = orderNo,
            orderAmount = orderAmount,
            branchId = branchId,
            branchName = branchName,
            operatorId = operatorId,
            operatorName = operatorName
        )
    }
    
    // ==================== 查询操作 ====================
    
    /**
     * 获取会员的优惠券列表
     */
    suspend fun getMemberCoupons(memberId: String): MemberCouponsResult {
        val coupons = localRepository.getMemberCoupons(memberId)
        // An UNUSED coupon goes to unused if isValid() holds and to expired if not, so it is in
        // exactly one of those lists; CANCELLED coupons appear only in all.
        val unused = coupons.filter { 
            it.status == MemberCouponStatus.UNUSED && it.isValid() 
        }
        
        // totalCount counts every status, cancelled included, while unusedCount counts only
        // currently valid unused coupons.
        return MemberCouponsResult(
            all = coupons,
            unused = unused,
            used = coupons.filter { it.status == MemberCouponStatus.USED },
            expired = coupons.filter { 
                it.status == MemberCouponStatus.EXPIRED || 
                (it.status == MemberCouponStatus.UNUSED && !it.isValid())
            },
            totalCount = coupons.size,
            unusedCount = unused.size
        )
    }
    
    /**
     * 获取优惠金额最大的可用优惠券
     */
    suspend fun getBestAvailableCoupon(
        memberId: String,
        orderAmount: Double
    ): MemberCoupon? {
        val result = getMemberCoupons(memberId)
        
        // Unused coupons already passed isValid; the minAmount filter drops those this order can't
        // reach. On a tie, maxByOrNull keeps the first, and it returns null when none remain.
        return result.unused
            .filter { it.isValid() && it.minAmount <= orderAmount }
            .maxByOrNull { it.calculateDiscount(orderAmount, emptyList()) }
    }
    
    /**
     * 获取7天内即将过期的优惠券
     */
    suspend fun getExpiringSoonCoupons(
        memberId: String
    ): List<MemberCoupon> {
        val now = System.currentTimeMillis()
        // Seven days is 604,800,000 ms; the Long suffix keeps the product from overflowing Int.
        val deadline = now + 7 * 24 * 3600 * 1000L
        
        val result = getMemberCoupons(memberId)
        
        return result.unused.filter { 
            // The range starts one millisecond after now and includes the deadline, so a coupon
            // expiring exactly seven days out is counted.
            it.validTo in (now + 1)..deadline 
        }
    }
    
    /**
     * 验证优惠券
     */
    fun validateCoupon(
        coupon: MemberCoupon,
        orderAmount: Double
    ): CouponValidation {
        // 检查状态
        when (coupon.status) {
            // Only these three statuses are rejected here; UNUSED and any other status go on to
            // the date and amount checks.
            MemberCouponStatus.USED -> return CouponValidation(false, "优惠券已使用")
            MemberCouponStatus.EXPIRED -> return CouponValidation(false, "优惠券已过期")
            MemberCouponStatus.CANCELLED -> return CouponValidation(false, "优惠券已作废")
            else -> {}
        }
        
        // 检查有效期
        val now = System.currentTimeMillis()
        // Both bounds are inclusive: now equal to validFrom or to validTo still passes.
        if (now < coupon.validFrom) {
            return CouponValidation(false, "优惠券还未生效")
        }
        if (now > coupon.validTo) {
            return CouponValidation(false, "优惠券已过期")
        }
        
        // 检查使用门槛
        if (orderAmount < coupon.minAmount) {
            // The threshold is inclusive: an order equal to minAmount passes.
            return CouponValidation(
                false, 
                "消费满${coupon.minAmount}元可用，当前订单金额: ¥$orderAmount"
            )
        }
        
        return CouponValidation(true)
    }
    
    // ==================== 管理操作 ====================
    
    /**
     * 作废优惠券
     */
    fun cancelCoupon(
        coupon: MemberCoupon,
        reason: String,
        operatorId: String
    ): Boolean {
        // Only UNUSED coupons can be cancelled; any other status logs a warning, saves nothing and
        // returns false.
        if (coupon.status != MemberCouponStatus.UNUSED) {
            Log.w(TAG, "只能作废未使用的优惠券")
            return false
        }
        
        val cancelledCoupon = coupon.copy(
            status = MemberCouponStatus.CANCELLED,
            cancelReason = "作废原因: $reason"
        )
        
        // Only the local repository is written, and true is returned before that save runs.
        scope.launch {
            localRepository.saveMemberCoupon(cancelledCoupon)
        }
        
        return true
    }
    
    /**
     * 批量发放优惠券
     */
    suspend fun batchIssueCoupon(
        template: CouponTemplate,
        levelFilter: MemberLevel? = null,
        minSpent: Double? = null,
        lastVisitDaysAgo: Int? = null
    ): BatchIssueResult {
        val allMembers = localRepository.getMembers()
        
        var succeeded = 0
        var failed = 0
        val errors = mutableListOf<String>()
        // One timestamp serves the whole filter. Whole days since the last visit come from integer
        // division by 86,400,000, so 3.9 days counts as 3 and a filter of 4 excludes it. Members
        // with no lastVisitAt always pass that test.
        val now = System.currentTimeMillis()
        
        // 按状态、等级、累计消费和最近到店天数筛选会员
        val members = allMembers.filter { member ->
            member.status == MemberStatus.ACTIVE &&
                (levelFilter == null || member.level == levelFilter) &&
                (minSpent == null || member.totalSpent >= minSpent) &&
                (lastVisitDaysAgo == null || member.lastVisitAt.let { lastVisit ->
                    lastVisit == null || (now - lastVisit) / 86400000 >= lastVisitDaysAgo
                })
        }
        
        // Each issue checks the stock against the issuedCount counted so far in this batch.
        var current = template
        // Each filtered member gets one coupon, and succeeded plus failed always equals total.
        members.forEach { member ->
            val result = issueCoupon(
                member = member,
                couponTemplate = current
            )
            
            if (result.success) {
                // The local copy moves ahead because the stored count is raised only by later
                // background saves. Example: total 10, issued 8: the first two members succeed and
                // the third is refused for stock.
                current = current.copy(issuedCount = current.issuedCount + result.issuedCount)
                succeeded++
            } else {
                failed++
                errors.add("${member.name}(${member.cardNumber}): ${result.message}")
            }
        }
        
        return BatchIssueResult(
            total = members.size,
            succeeded = succeeded,
            failed = failed,
            errors = errors
        )
    }
    
    /**
     * Counts and per-member error lines for one batch run; total is the number of members left
     * after filtering.
     */
    data class BatchIssueResult(
        val total: Int,
        val succeeded: Int,
        val failed: Int,
        val errors: List<String>
    )
    
    @Synchronized
    internal fun generateCouponCode(): String {
        // Each code takes its own millisecond (the next one when the clock hasn't moved), written
        // in full, so no two codes of this device share their time part.
        lastCodeTime = maxOf(System.currentTimeMillis(), lastCodeTime + 1)
        val timestamp = lastCodeTime.toString()
        // nextInt(9000) yields 0..8999, which gives a four-digit suffix from 1000 to 9999.
        val random = 1000 + secureRandom.nextInt(9000)
        /**
         * The code is CP, then the millisecond digits, then a four-digit suffix; the suffix always
         * has four digits, so the time part is everything between the prefix and the last four
         * characters.
         */
        return "CP$timestamp$random"
    }
}
