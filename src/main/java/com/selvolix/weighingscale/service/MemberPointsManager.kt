/*
 * Keeps member points, stored value and coupons in step with purchases, promotions, birthdays,
 * level changes, redemptions and manual adjustments. Each public operation computes new totals
 * from the Member it is handed and builds a PointsRecord, BalanceRecord, MemberCoupon or
 * CouponRedemption. It returns a result at once, while the writes to OfflineRepository and the
 * entries queued to EnhancedSyncManager run later on one shared IO coroutine scope. The Member
 * passed in is never changed, so callers work from the returned values or reload the member; two
 * operations started from the same Member each compute from its old totals. Level comes from
 * cumulative points or spending through calculateLevel, and a level change found by
 * checkLevelUpgrade can pay a bonus.
 */
package com.selvolix.weighingscale.service

import android.content.Context
import android.util.Log
import com.selvolix.weighingscale.data.model.BalanceRecord
import com.selvolix.weighingscale.data.model.BalanceRecordType
import com.selvolix.weighingscale.data.model.CouponDistribution
import com.selvolix.weighingscale.data.model.CouponRedemption
import com.selvolix.weighingscale.data.model.CouponSource
import com.selvolix.weighingscale.data.model.LevelUpgradeRule
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.MemberCouponStatus
import com.selvolix.weighingscale.data.model.MemberLevel
import com.selvolix.weighingscale.data.model.PaymentMethod
import com.selvolix.weighingscale.data.model.PointsExchangeRule
import com.selvolix.weighingscale.data.model.PointsRecord
import com.selvolix.weighingscale.data.model.PointsRecordType
import com.selvolix.weighingscale.data.model.PointsSource
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.PromotionType
import com.selvolix.weighingscale.data.remote.EnhancedSyncManager
import com.selvolix.weighingscale.data.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 会员积分管理器
 * 负责积分获取、兑换、有效期管理、等级计算等
 */
class MemberPointsManager private constructor(private val context: Context) {
    
    /**
     * Holds the single process-wide instance, which getInstance creates lazily.
     */
    companion object {
        private const val TAG = "MemberPointsManager"
        
        @Volatile
        private var instance: MemberPointsManager? = null
        
        /**
         * Uses double-checked locking. The first check skips the lock once the instance exists;
         * the second, inside synchronized, stops two threads that both saw null from each building
         * one. Only the application context is kept, so the singleton does not hold on to a
         * shorter-lived context.
         */
        fun getInstance(context: Context): MemberPointsManager {
            return instance ?: synchronized(this) {
                instance ?: MemberPointsManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val localRepository = OfflineRepository.getInstance(context)
    private val syncManager = EnhancedSyncManager.getInstance(context)
    /**
     * All background saves run here. SupervisorJob keeps one failed launch from cancelling the
     * scope's other jobs, and nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 积分规则配置
    private val pointsRules = PointsRules()
    private val levelRules = LevelUpgradeRule.DEFAULT_RULES
    
    /**
     * 积分获取 - 消费
     * @param member 会员信息
     * @param amount 消费金额 (元)
     * @param orderId 订单ID
     * @return 获得的积分记录
     */
    fun earnPointsOnPurchase(
        member: Member,
        amount: Double,
        orderId: String
    ): PointsRecord {
        // 计算基础积分
        val baseEarnPoints = member.calculateEarnPoints(amount)
        
        // 更新会员总积分
        val newBalance = member.points + baseEarnPoints
        // This lifetime total, together with member.totalSpent plus this amount, feeds the level
        // check below.
        val newTotalEarned = member.totalEarnedPoints + baseEarnPoints
        
        // 创建积分记录
        val record = PointsRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = PointsRecordType.EARN,
            points = baseEarnPoints,
            balance = newBalance,
            source = PointsSource.ORDER,
            orderId = orderId,
            description = "消费获得积分: ¥$amount × ${member.level.pointsRate}倍",
            operatorId = "",
            operatorName = ""
        )
        
        // 更新会员
        updateMemberPoints(member, baseEarnPoints, newBalance, newTotalEarned)
        
        // 保存记录
        savePointsRecord(record)
        
        // 检查升级
        checkLevelUpgrade(member, newTotalEarned, member.totalSpent + amount)
        
        // The record is returned before any save finishes. updateMemberPoints, savePointsRecord
        // and checkLevelUpgrade each launch their own coroutine, so their writes are not ordered
        // against one another, and the upgrade result is not used here.
        return record
    }
    
    /**
     * 积分获取 - 促销活动
     */
    fun earnPointsOnPromotion(
        member: Member,
        promotion: Promotion,
        orderId: String
    ): PointsRecord? {
        // Only points-multiple promotions award points; any other type returns null and writes
        // nothing.
        if (promotion.type != PromotionType.POINTS_MULTIPLE) {
            return null
        }
        
        // promotion.value is scaled by the level's pointsRate and truncated. For example, value 50
        // at rate 1.5 gives 75, and value 3 at rate 1.2 gives 3.6, which becomes 3. No level check
        // follows, unlike purchase earnings.
        val promotionPoints = (promotion.value * member.level.pointsRate).toInt()
        
        val record = PointsRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = PointsRecordType.EARN,
            points = promotionPoints,
            balance = member.points + promotionPoints,
            source = PointsSource.PROMOTION,
            orderId = orderId,
            description = "促销活动额外赠送: ${promotion.name}",
            operatorId = "",
            operatorName = ""
        )
        
        // Promotion points go through the same save path as purchase points, so the points expiry
        // date is pushed forward as well.
        updateMemberPoints(member, promotionPoints, record.balance, member.totalEarnedPoints + promotionPoints)
        savePointsRecord(record)
        
        return record
    }
    
    /**
     * 生日礼获取
     */
    suspend fun giveBirthdayBonus(member: Member): PointsRecord? {
        // birthdayBonus works as a once-only flag. It is set true below and nothing in this class
        // clears it, so every later call returns null.
        if (member.birthdayBonus) {
            Log.w(TAG, "会员 ${member.cardNumber} 已领取过生日礼")
            return null
        }
        
        val bonusPoints = pointsRules.birthdayBonus
        
        val record = PointsRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = PointsRecordType.EARN,
            points = bonusPoints,
            balance = member.points + bonusPoints,
            source = PointsSource.BIRTHDAY,
            description = "生日祝福礼: ${member.name} 生日快乐！",
            operatorId = "",
            operatorName = ""
        )
        
        // The member is saved directly rather than through updateMemberPoints, so pointsExpireDate
        // keeps its old value, and the saved copy carries the set flag.
        val updatedMember = member.copy(
            points = record.balance,
            totalEarnedPoints = member.totalEarnedPoints + bonusPoints,
            birthdayBonus = true
        )
        
        localRepository.saveMember(updatedMember)
        savePointsRecord(record)
        // Member and record reach the sync queue together here; savePointsRecord above also queues
        // the record on its own.
        syncManager.queueMemberUpdate(updatedMember, record)
        
        return record
    }
    
    /**
     * 等级升级礼获取
     */
    fun giveLevelUpgradeBonus(member: Member, oldLevel: MemberLevel, newLevel: MemberLevel): PointsRecord? {
        // Only levels listed in levelUpgradeBonus pay out. NORMAL has no entry, so a change to
        // NORMAL returns null.
        val bonusPoints = pointsRules.levelUpgradeBonus[newLevel] ?: return null
        
        val record = PointsRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = PointsRecordType.EARN,
            points = bonusPoints,
            balance = member.points + bonusPoints,
            source = PointsSource.LEVEL_UPGRADE,
            description = "恭喜升级为${newLevel.displayName}，赠送${bonusPoints}积分",
            operatorId = "",
            operatorName = ""
        )
        
        // The new balance is member.points plus the bonus, taken from the member as passed in, so
        // the caller's copy decides the starting balance.
        updateMemberPoints(member, bonusPoints, record.balance, member.totalEarnedPoints + bonusPoints)
        savePointsRecord(record)
        
        return record
    }
    
    /**
     * 积分兑换余额
     * @param member 会员
     * @param points 兑换积分
     * @return 兑换结果
     */
    fun redeemPointsForBalance(member: Member, points: Int): RedeemResult {
        // Checks run in order: the minimum (100 by default) first, then the available points. A
        // 50-point request fails on the minimum even if the member holds plenty.
        if (points < pointsRules.minRedeemPoints) {
            return RedeemResult(
                success = false,
                message = "最低兑换 ${pointsRules.minRedeemPoints} 积分"
            )
        }
        
        if (points > member.points) {
            return RedeemResult(
                success = false,
                message = "积分不足，当前可用: ${member.points}"
            )
        }
        
        // 计算兑换金额
        val redeemAmount = points * pointsRules.pointsToYuanRate
        
        // 创建积分记录 (扣减)
        val pointsRecord = PointsRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = PointsRecordType.REDEEM,
            points = -points,
            balance = member.points - points,
            source = PointsSource.REDEEM_COUPON,
            description = "积分兑换余额: ${points}积分 → ¥${"%.2f".format(redeemAmount)}"
        )
        
        // 创建余额记录 (充值)
        val balanceRecord = BalanceRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = BalanceRecordType.RECHARGE,
            amount = redeemAmount,
            balance = member.balance + redeemAmount,
            paymentMethod = PaymentMethod.MEMBER_CARD,
            description = "积分兑换充值"
        )
        
        // 更新会员
        val updatedMember = member.copy(
            points = pointsRecord.balance,
            balance = balanceRecord.balance,
            totalRedeemedPoints = member.totalRedeemedPoints + points
        )
        
        // 异步保存
        scope.launch {
            // Member, balance record and sync entry are written in order inside this coroutine.
            // savePointsRecord launches a separate one, so the points record may be stored after
            // the sync entry.
            localRepository.saveMember(updatedMember)
            localRepository.saveBalanceRecord(balanceRecord)
            savePointsRecord(pointsRecord)
            syncManager.queueMemberUpdate(updatedMember, pointsRecord)
        }
        
        // Example: 250 points at rate 0.01 add ¥2.50, and newPointsBalance is member.points − 250.
        // These values are reported before the writes above complete.
        return RedeemResult(
            success = true,
            pointsRedeemed = points,
            balanceAdded = redeemAmount,
            newPointsBalance = pointsRecord.balance,
            newBalance = balanceRecord.balance
        )
    }
    
    /**
     * 积分兑换优惠券
     * @param member 会员
     * @param exchangeRule 兑换规则
     * @return 兑换结果
     */
    suspend fun redeemPointsForCoupon(
        member: Member,
        exchangeRule: PointsExchangeRule
    ): RedeemResult {
        // 检查积分
        if (member.points < exchangeRule.requiredPoints) {
            return RedeemResult(
                success = false,
                message = "积分不足，需要 ${exchangeRule.requiredPoints} 积分"
            )
        }
        
        // 检查兑换限制
        val todayRedeemed = localRepository.getTodayRedeemedCount(member.id, exchangeRule.id)
        // A per-day limit of 0 or less rejects every request, because any count is at least that.
        // Unlike the total limit below, no value of it means unlimited.
        if (todayRedeemed >= exchangeRule.maxRedeemPerDay) {
            return RedeemResult(
                success = false,
                message = "今日兑换次数已用完"
            )
        }
        
        val totalRedeemed = localRepository.getTotalRedeemedCount(member.id, exchangeRule.id)
        // A maxRedeemTotal of 0 or less means there is no lifetime cap.
        if (exchangeRule.maxRedeemTotal > 0 && totalRedeemed >= exchangeRule.maxRedeemTotal) {
            return RedeemResult(
                success = false,
                message = "总兑换次数已达上限"
            )
        }
        
        // 创建积分记录
        val pointsRecord = PointsRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = PointsRecordType.REDEEM,
            points = -exchangeRule.requiredPoints,
            balance = member.points - exchangeRule.requiredPoints,
            source = PointsSource.REDEEM_COUPON,
            description = "积分兑换: ${exchangeRule.couponName}"
        )
        
        // 生成优惠券
        val couponCode = generateCouponCode()
        // validTo counts whole days from the moment of issue. For example, validDays 7 adds 7 ×
        // 86,400,000 = 604,800,000 ms.
        val now = System.currentTimeMillis()
        val coupon = MemberCoupon(
            couponId = exchangeRule.couponTemplateId,
            memberId = member.id,
            code = couponCode,
            name = exchangeRule.couponName,
            type = exchangeRule.couponType,
            value = exchangeRule.couponValue,
            minAmount = exchangeRule.couponMinAmount,
            maxDiscount = exchangeRule.couponMaxDiscount,
            distributedAt = now,
            validTo = now + exchangeRule.validDays * 24 * 60 * 60 * 1000L,
            source = CouponSource.EXCHANGE
        )
        
        // 更新会员
        val updatedMember = member.copy(
            points = pointsRecord.balance,
            totalRedeemedPoints = member.totalRedeemedPoints + exchangeRule.requiredPoints
        )
        
        // 保存
        scope.launch {
            localRepository.saveMember(updatedMember)
            localRepository.saveMemberCoupon(coupon)
            savePointsRecord(pointsRecord)
            
            val distribution = CouponDistribution(
                couponId = exchangeRule.couponTemplateId,
                memberId = member.id,
                memberCard = member.cardNumber,
                code = couponCode,
                source = CouponSource.EXCHANGE
            )
            // The distribution and the coupon share the template id and couponCode, so the synced
            // issue matches the coupon saved locally above.
            syncManager.queueCouponIssue(distribution, coupon)
        }
        
        return RedeemResult(
            success = true,
            pointsRedeemed = exchangeRule.requiredPoints,
            couponCode = couponCode,
            couponName = exchangeRule.couponName,
            newPointsBalance = pointsRecord.balance
        )
    }
    
    /**
     * 使用会员优惠券
     * @param memberCoupon 会员优惠券
     * @param orderId 订单ID
     * @param orderAmount 订单金额
     * @return 使用结果
     */
    fun useCoupon(
        memberCoupon: MemberCoupon,
        orderId: String,
        orderAmount: Double
    ): UseCouponResult {
        // 验证优惠券
        if (!memberCoupon.isValid()) {
            return UseCouponResult(
                success = false,
                message = "优惠券不可用: ${memberCoupon.getStatusText()}"
            )
        }
        
        // 计算优惠金额
        val discountAmount = memberCoupon.calculateDiscount(orderAmount, emptyList())
        // A non-positive discount, for example when the order does not meet the coupon's
        // conditions, rejects use and leaves the coupon unchanged.
        if (discountAmount <= 0) {
            return UseCouponResult(
                success = false,
                message = "订单金额不满足优惠券使用条件"
            )
        }
        
        // 更新优惠券状态
        val updatedCoupon = memberCoupon.copy(
            status = MemberCouponStatus.USED,
            usedAt = System.currentTimeMillis(),
            orderId = orderId
        )
        
        // 创建使用记录
        val redemption = CouponRedemption(
            memberCouponId = memberCoupon.id,
            couponCode = memberCoupon.code,
            memberId = memberCoupon.memberId,
            orderId = orderId,
            discountAmount = discountAmount,
            originalAmount = orderAmount
        )
        
        // 保存
        scope.launch {
            localRepository.saveMemberCoupon(updatedCoupon)
            localRepository.saveCouponRedemption(redemption)
        }
        
        // finalAmount is orderAmount less the discount; 100.0 with a 20.0 discount gives 80.0. The
        // coupon is reported used before its stored status changes.
        return UseCouponResult(
            success = true,
            discountAmount = discountAmount,
            finalAmount = orderAmount - discountAmount
        )
    }
    
    /**
     * 检查并执行等级升级
     */
    fun checkLevelUpgrade(
        member: Member,
        totalEarnedPoints: Int,
        totalSpent: Double
    ): LevelUpgradeResult? {
        // 找到符合条件的最高级别
        val newLevel = calculateLevel(totalEarnedPoints, totalSpent)
        
        // Any change of level counts, including a move to a lower level when the passed totals
        // fall below the current level's thresholds. An equal level means no writes and a null
        // result.
        if (newLevel == member.level) {
            return null
        }
        
        val oldLevel = member.level
        // levelUpgradePoints gets the fixed gap to the next threshold, not the number of points
        // this member still lacks.
        val updatedMember = member.copy(
            level = newLevel,
            totalSpent = totalSpent,
            levelUpgradePoints = getPointsToNextLevel(newLevel),
            cumulativePoints = totalEarnedPoints
        )
        
        // 保存会员
        scope.launch {
            // The bonus is computed from updatedMember, whose points are still the pre-bonus
            // balance. giveLevelUpgradeBonus then saves the member again through
            // updateMemberPoints.
            localRepository.saveMember(updatedMember)
            
            // 赠送升级礼
            giveLevelUpgradeBonus(updatedMember, oldLevel, newLevel)
            
            // 同步
            syncManager.queueMemberUpdate(updatedMember, null)
        }
        
        return LevelUpgradeResult(
            oldLevel = oldLevel,
            newLevel = newLevel,
            updatedMember = updatedMember
        )
    }
    
    /**
     * 计算会员等级
     */
    fun calculateLevel(cumulativePoints: Int, totalSpent: Double): MemberLevel {
        // Either measure alone qualifies, checked from the highest level down. Example: 1,200
        // points and ¥6,000 spent gives GOLD, reached through spending.
        return when {
            cumulativePoints >= 10000 || totalSpent >= 20000 -> MemberLevel.DIAMOND
            cumulativePoints >= 5000 || totalSpent >= 5000 -> MemberLevel.GOLD
            cumulativePoints >= 1000 || totalSpent >= 1000 -> MemberLevel.SILVER
            else -> MemberLevel.NORMAL
        }
    }
    
    /**
     * 获取距离下一等级需要的积分
     */
    fun getPointsToNextLevel(currentLevel: MemberLevel): Int {
        // Each value is the gap between adjacent points thresholds in calculateLevel: 1000, 4000
        // and 5000, with 0 at the top level.
        return when (currentLevel) {
            MemberLevel.NORMAL -> 1000 - 0
            MemberLevel.SILVER -> 5000 - 1000
            MemberLevel.GOLD -> 10000 - 5000
            MemberLevel.DIAMOND -> 0 // 已满
        }
    }
    
    /**
     * 更新会员积分
     */
    private fun updateMemberPoints(
        member: Member,
        earnedPoints: Int,
        newBalance: Int,
        newTotalEarned: Int
    ) {
        // Each earn resets pointsExpireDate to now plus pointsExpireDays. The 1000L factor makes
        // the product a Long; 365 days comes to 31,536,000,000 ms.
        scope.launch {
            val updatedMember = member.copy(
                points = newBalance,
                totalEarnedPoints = newTotalEarned,
                pointsExpireDate = System.currentTimeMillis() + 
                    pointsRules.pointsExpireDays * 24 * 60 * 60 * 1000L
            )
            
            localRepository.saveMember(updatedMember)
            syncManager.queueMemberUpdate(updatedMember, null)
        }
    }
    
    /**
     * 保存积分记录
     */
    private fun savePointsRecord(record: PointsRecord) {
        // Inside one coroutine the local save comes before the sync queue, so a record is queued
        // only after its save returns.
        scope.launch {
            localRepository.savePointsRecord(record)
            syncManager.queuePointsRecord(record)
        }
    }
    
    /**
     * 生成优惠券码
     */
    private fun generateCouponCode(): String {
        // Codes come from CouponService, so exchanged and issued coupons never share a code.
        return CouponService.getInstance(context).generateCouponCode()
    }
    
    /**
     * 获取积分历史
     */
    suspend fun getPointsHistory(memberId: String, limit: Int = 50): List<PointsRecord> {
        // The limit defaults to 50 and is passed straight to the repository.
        return localRepository.getPointsRecords(memberId, limit)
    }
    
    /**
     * 获取余额历史
     */
    suspend fun getBalanceHistory(memberId: String, limit: Int = 50): List<BalanceRecord> {
        // Same pattern as the points history: the default limit of 50 goes unchanged to the
        // repository.
        return localRepository.getBalanceRecords(memberId, limit)
    }
    
    /**
     * 获取可用优惠券
     */
    suspend fun getAvailableCoupons(memberId: String): List<MemberCoupon> {
        // All of the member's coupons are loaded, and those failing isValid are dropped here in
        // memory rather than in the repository query.
        return localRepository.getMemberCoupons(memberId).filter { it.isValid() }
    }
    
    /**
     * 手动调整积分 (管理员)
     */
    fun adjustPoints(
        member: Member,
        points: Int,
        reason: String,
        operatorId: String,
        operatorName: String
    ): PointsRecord {
        val record = PointsRecord(
            memberId = member.id,
            memberCard = member.cardNumber,
            type = PointsRecordType.ADJUST,
            points = points,
            balance = member.points + points,
            source = PointsSource.MANUAL,
            description = "管理员调整: $reason",
            operatorId = operatorId,
            operatorName = operatorName
        )
        
        // A positive adjustment adds to lifetime earned points. A negative one adds its size to
        // redeemed points, so −30 raises totalRedeemedPoints by 30. The balance is member.points +
        // points, with no lower bound applied here.
        val updatedMember = member.copy(
            points = record.balance,
            totalEarnedPoints = if (points > 0) member.totalEarnedPoints + points else member.totalEarnedPoints,
            totalRedeemedPoints = if (points < 0) member.totalRedeemedPoints - points else member.totalRedeemedPoints
        )
        
        scope.launch {
            localRepository.saveMember(updatedMember)
            // savePointsRecord starts its own coroutine, so the record save is not ordered against
            // the queued member update that follows. The record is uploaded once, by its own entry.
            savePointsRecord(record)
            syncManager.queueMemberUpdate(updatedMember)
        }
        
        // The record is returned before the background save and queueing have run.
        return record
    }
    
    /**
     * 积分规则配置
     */
    data class PointsRules(
        val baseRate: Double = 1.0, // 消费基础积分 (1元=1积分)
        val birthdayBonus: Int = 100, // 生日礼积分
        val levelUpgradeBonus: Map<MemberLevel, Int> = mapOf(
            MemberLevel.SILVER to 200,
            MemberLevel.GOLD to 500,
            MemberLevel.DIAMOND to 1000
        ),
        val pointsExpireDays: Int = 365, // 积分有效期(天)
        val minRedeemPoints: Int = 100, // 最低兑换积分
        val pointsToYuanRate: Double = 0.01 // 积分兑换汇率 (100积分=1元)
    )
}
