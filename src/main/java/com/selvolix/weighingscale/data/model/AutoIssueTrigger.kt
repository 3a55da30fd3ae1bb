/*
 * Lists the six events an AutoIssueRule can be tied to, each carrying a Chinese display name.
 */
package com.selvolix.weighingscale.data.model

enum class AutoIssueTrigger(val displayName: String) {
    NEW_MEMBER("新会员注册"),
    ORDER_COMPLETE("消费完成"),
    ORDER_AMOUNT_THRESHOLD("消费满额"),
    BIRTHDAY("会员生日"),
    LEVEL_UPGRADE("会员升级"),
    FESTIVAL("节日赠送")
}
