/*
 * Five placement values, three vertical and two horizontal, carrying no extra data.
 */
package com.selvolix.weighingscale.data.model

/**
 * 位置信息
 */
enum class Position {
    TOP,
    CENTER,
    BOTTOM,
    LEFT,
    RIGHT
}
