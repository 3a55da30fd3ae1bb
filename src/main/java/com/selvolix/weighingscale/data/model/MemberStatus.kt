package com.selvolix.weighingscale.data.model

enum class MemberStatus {
    ACTIVE,      // 正常
    FROZEN,      // 冻结
    DELETED      // 已删除
}
