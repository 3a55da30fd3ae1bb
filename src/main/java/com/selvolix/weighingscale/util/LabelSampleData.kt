/*
 * Supplies fixed sample values for previewing a price label, with today's date as the production
 * date.
 */
package com.selvolix.weighingscale.util

import com.selvolix.weighingscale.service.PriceLabel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 价签模板编辑预览用的示例数据
 */
object LabelSampleData {

    val sampleShopName: String = "示例门店"

    /**
     * This is a getter, so each read formats the current date again as yyyy-MM-dd.
     */
    val sampleDate: String get() = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    fun getSampleItem(sku: String, name: String): PriceLabel = PriceLabel(
        barcode = sku,
        name = name,
        price = 12.80,
        memberPrice = 11.80,
        unit = "kg",
        weight = 0.5,
        productionDate = sampleDate
    )
}
