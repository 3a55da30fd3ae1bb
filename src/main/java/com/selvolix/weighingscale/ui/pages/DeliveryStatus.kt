/*
 * Lifecycle stages of a delivery, each with a label and a display color.
 */
package com.selvolix.weighingscale.ui.pages

// ========== 配送状态 ==========
enum class DeliveryStatus(val displayName: String, val color: Long) {
    /**
     * Declaration order fixes ordinal values, so reordering entries changes any ordinal-based
     * sorting.
     */
    PENDING("待配送", 0xFFFF9800L),      // 橙色
    ASSIGNED("已分配", 0xFF2196F3L),     // 蓝色
    PICKED_UP("已取货", 0xFF9C27B0L),    // 紫色
    IN_TRANSIT("配送中", 0xFF00BCD4L),   // 青色
    DELIVERED("已完成", 0xFF4CAF50L),    // 绿色
    RETURNED("已退回", 0xFFF44336L),     // 红色
    CANCELLED("已取消", 0xFF9E9E9EL),    // 灰色
}
