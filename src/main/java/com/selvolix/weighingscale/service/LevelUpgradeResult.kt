package com.selvolix.weighingscale.service

import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberLevel

/**
 * 升级结果
 * 
 * @property oldLevel 升级前等级
 * @property newLevel 升级后等级
 * @property updatedMember 更新后的会员数据
 */
data class LevelUpgradeResult(
    val oldLevel: MemberLevel,
    val newLevel: MemberLevel,
    val updatedMember: Member
) {
    /** 等级名称 (旧等级 → 新等级) */
    val levelName: String 
        get() = "${oldLevel.displayName} → ${newLevel.displayName}"
    
    /** 是否实际发生了升级 */
    val upgraded: Boolean 
        get() = oldLevel != newLevel
}
