package com.selvolix.weighingscale.ui.main

import com.google.gson.annotations.SerializedName
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductStatus
import java.util.UUID

/**
 * 服务器商品数据类（包含所有字段）
 *
 * - 支持 categoryName 或 category_name
 * - 支持日期字符串格式（production_date, expiry_date）
 */
data class ServerProductData(
    val id: String?,
    val barcode: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("short_name") val shortName: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("categoryName") val categoryName: String?,
    @SerializedName("category_name") val categoryNameSnake: String? = null, // 兼容下划线格式
    @SerializedName("price") val price: Double?,
    @SerializedName("cost") val cost: Double?,
    @SerializedName("member_price") val memberPrice: Double?,
    @SerializedName("suggest_price") val suggestPrice: Double? = null,
    @SerializedName("stock") val stock: Int?,
    @SerializedName("isWeighted") val isWeighted: Int?, // 1=称重，0=标准
    @SerializedName("isStandard") val isStandard: Int?, // 1=标准，0=称重
    @SerializedName("unit") val unit: String?,
    @SerializedName("spec") val spec: String?,
    @SerializedName("brand") val brand: String?,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("supplier") val supplier: String?,
    @SerializedName("supplier_code") val supplierCode: String?,
    @SerializedName("created_at") val createdAt: Long?,
    @SerializedName("updated_at") val updatedAt: Long?,
    // 保质期相关字段
    @SerializedName("shelf_life_days") val shelfLifeDays: Int?,
    @SerializedName("production_date") val productionDate: String?,
    @SerializedName("expiry_date") val expiryDate: String?,
    @SerializedName("warn_level") val warnLevel: Int?,
    @SerializedName("warn_label") val warnLabel: String?,
    @SerializedName("expired") val expired: Boolean?,
    @SerializedName("is_store_code") val isStoreCode: Boolean?
) {
    /**
     * 转换为 Product 对象
     */
    fun toProduct(): Product {
        // Every null falls back to a default, so this never fails on missing fields. An id-less
        // record gets a fresh random UUID on each call, so converting it twice yields two
        // different ids. categoryName wins over category_name. memberPrice falls back to price,
        // then 0. isWeighted is also set when the unit passes Product.isWeightUnit, and isStandard is
        // true unless isStandard is present and not 1, so both can be true together. Null or
        // unrecognised status becomes ACTIVE. hasExpiryDate is true for any non-null expiry_date,
        // even one parseDateString cannot read. Missing timestamps take the current time, so they
        // change on each call.
        return Product(
            id = id ?: UUID.randomUUID().toString(),
            barcode = barcode ?: "",
            name = name ?: "",
            category = categoryName ?: categoryNameSnake ?: "",
            categoryId = categoryId ?: "",
            price = price?.toDouble() ?: 0.0,
            cost = cost?.toDouble() ?: 0.0,
            memberPrice = memberPrice ?: price ?: 0.0,
            suggestPrice = suggestPrice?.toDouble() ?: 0.0,
            stock = stock ?: 0,
            isWeighted = isWeighted == 1 || Product.isWeightUnit(unit),
            isStandard = isStandard == null || isStandard == 1,
            unit = unit ?: "件",
            spec = spec ?: "",
            brand = brand ?: "",
            supplier = supplier ?: "",
            supplierCode = supplierCode ?: "",
            imageUrl = imageUrl ?: "",
            description = description ?: "",
            status = when (status?.lowercase()) {
                "0", "inactive", "禁用", "下架" -> ProductStatus.INACTIVE
                "1", "active", "上架", "正常" -> ProductStatus.ACTIVE
                else -> ProductStatus.ACTIVE
            },
            hasExpiryDate = shelfLifeDays != null && shelfLifeDays > 0 || expiryDate != null,
            shelfLife = shelfLifeDays ?: 0,
            productionDate = parseDateString(productionDate),
            expiryDate = parseDateString(expiryDate),
            createdAt = createdAt ?: System.currentTimeMillis(),
            updatedAt = updatedAt ?: System.currentTimeMillis()
        )
    }
}
