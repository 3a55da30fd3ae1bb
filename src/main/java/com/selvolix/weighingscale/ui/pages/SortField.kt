/*
 * Names the five fields a SortConfig can order by.
 */
package com.selvolix.weighingscale.ui.pages

/** 排序字段 */
enum class SortField {
    NAME, PRICE, STOCK, SALES_AMOUNT, PROFIT_RATE
}
