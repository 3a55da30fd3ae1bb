/*
 * Three rounding modes, each paired with a Chinese display label.
 */
package com.selvolix.weighingscale.data.model

/** 抹零类型 */
enum class RoundingType(val displayName: String) {
    NONE("不抹零"),
    JIAO("抹角"),
    AUTO("自动抹分")
}
