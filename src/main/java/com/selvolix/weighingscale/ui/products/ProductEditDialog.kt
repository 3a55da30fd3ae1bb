/*
 * Builds the add/edit product dialog in Compose. ProductEditDialog holds every form field as
 * remembered MutableState, seeded from the product being edited or else from the initial values,
 * and passes all of it to ProductEditDialogContent, which renders and confirms the form.
 * LaunchedEffects merge initial values that arrive after the first composition, and a SharedFlow
 * of scan results writes into the barcode field. A second dialog, opened through showQrUpload,
 * shows QrUploadContent, which startQrUpload drives by creating an upload session, drawing its QR
 * code and polling until an image URL arrives, the session ends or it expires.
 */
package com.selvolix.weighingscale.ui.products

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductCategory
import com.selvolix.weighingscale.ui.theme.PosColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 日期格式：yyyy-MM-dd */
private val DATE_FORMAT = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { isLenient = false }

/**
 * A null or non-positive timestamp gives an empty string, so a stored 0L shows as a blank field
 * rather than the epoch date.
 */
fun formatDate(ts: Long?): String = if (ts != null && ts > 0L) DATE_FORMAT.format(java.util.Date(ts)) else ""

private fun todayString(): String = DATE_FORMAT.format(java.util.Date())

/**
 * Because the shared formatter is non-lenient, out-of-range text such as a thirteenth month throws
 * instead of rolling over. Any exception, including one from empty text, is turned into null.
 */
fun parseDate(text: String): Long? = try {
    DATE_FORMAT.parse(text.trim())?.time
} catch (e: Exception) {
    null
}

/**
 * 商品编辑对话框。
 *
 * @param product 编辑时的商品，新增时传 null
 * @param initialBarcode 新增时的初始条码
 * @param initialName 新增时的初始名称
 * @param initialCategory 新增时的初始分类
 * @param initialSuggestPrice 新增时的初始建议售价
 * @param initialSpec 新增时的初始规格
 * @param initialImageUrl 新增时的初始商品图片 URL
 * @param categories 商品分类列表，用于分类下拉选择
 * @param onDismiss 取消回调
 * @param onConfirm 确认回调，传出填写后的 [Product]
 */
@Composable
fun ProductEditDialog(
    product: Product? = null,
    initialBarcode: String = "",
    initialName: String = "",
    initialCategory: String = "",
    initialSuggestPrice: String = "",
    initialSpec: String = "",
    initialImageUrl: String = "",
    categories: List<ProductCategory> = emptyList(),
    /**
     * 商品条码的扫码注入口，宿主把扫码结果派发到这里。null = 不监听。
     */
    dialogBarcodeFlow: kotlinx.coroutines.flow.SharedFlow<String>? = null,
    onDismiss: () -> Unit,
    onConfirm: (Product) -> Unit
) {
    // remember has no keys, so each field is seeded once. A later change of product or of the
    // initial values does not reset it. When editing, the product's value takes priority over the
    // initial value.
    val barcode = remember { mutableStateOf(product?.barcode ?: initialBarcode) }
    val name = remember { mutableStateOf(product?.name ?: initialName) }
    // This reruns whenever initialName changes, but it fills the field only while it is still
    // blank, so text the user has typed is kept.
    LaunchedEffect(initialName) {
        if (initialName.isNotEmpty() && name.value.isBlank()) name.value = initialName
    }
    val category = remember { mutableStateOf(product?.category ?: initialCategory) }
    // 仅在本地分类为空时用 initialCategory 填入
    LaunchedEffect(initialCategory) {
        if (initialCategory.isNotEmpty() && category.value.isBlank()) category.value = initialCategory
    }

    // Numeric fields are held as text for editing. A new product starts with an empty price rather
    // than 0.
    val price = remember { mutableStateOf(product?.price?.toString() ?: "") }
    // 建议售价：编辑时取商品的建议售价（> 0 时），否则取初始值
    val suggestPrice = remember { mutableStateOf(product?.suggestPrice?.takeIf { it > 0 }?.toString() ?: initialSuggestPrice) }
    // Unlike name, category, spec and image URL, this overwrites the suggested price whenever a
    // non-empty initial value arrives, even if the field already has content.
    LaunchedEffect(initialSuggestPrice) {
        if (initialSuggestPrice.isNotEmpty()) suggestPrice.value = initialSuggestPrice
    }
    val cost = remember { mutableStateOf(product?.cost?.toString() ?: "") }
    val stock = remember { mutableStateOf(product?.stock?.toString() ?: "") }
    val unit = remember { mutableStateOf(product?.unit ?: "件") }
    val unitChangeConfirm = remember { mutableStateOf<Pair<String, String>?>(null) }
    val unitChangeApproved = remember { mutableStateOf(false) }
    val showUnitDropdown = remember { mutableStateOf(false) }
    val barcodeError = remember { mutableStateOf<String?>(null) }
    // 初始类型：2 = 称重，0 = 标准，1 = 非标
    val productType = remember {
        // The codes match the TYPE_ constants passed below. isWeighted is checked first, so a
        // product flagged both weighted and standard is treated as weighted (2).
        mutableIntStateOf(if (product != null) when {
            product.isWeighted -> 2  // 称重商品
            product.isStandard -> 0  // 标准商品
            else -> 1                  // 非标商品
    } else 0) }
    val nameError = remember { mutableStateOf<String?>(null) }
    val priceError = remember { mutableStateOf<String?>(null) }
    val brand = remember { mutableStateOf(product?.brand ?: "") }
    val supplier = remember { mutableStateOf(product?.supplier ?: "") }
    // 规格：编辑时从 product 取；否则取 initialSpec
    val spec = remember { mutableStateOf(product?.spec ?: initialSpec) }
    // initialSpec 在 remember 之后才到达时，仅在规格仍为空时填入
    LaunchedEffect(initialSpec) {
        if (initialSpec.isNotEmpty() && spec.value.isBlank()) {
            spec.value = initialSpec
        }
    }
    // 商品图片 URL：编辑时取 product.imageUrl；否则取 initialImageUrl
    val imageUrl = remember { mutableStateOf(product?.imageUrl ?: initialImageUrl) }
    // initialImageUrl 在 remember 之后才到达时，仅在图片 URL 仍为空时填入
    LaunchedEffect(initialImageUrl) {
        if (initialImageUrl.isNotEmpty() && imageUrl.value.isBlank()) {
            imageUrl.value = initialImageUrl
        }
    }
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    val showCategoryDropdown = remember { mutableStateOf(false) }

    // 手机扫码上传商品图片（会话默认有效期 5 分钟）
    val showQrUpload = remember { mutableStateOf(false) }
    val qrBitmap = remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    val qrError = remember { mutableStateOf("") }
    val qrStatus = remember { mutableStateOf("") }

    val description = remember { mutableStateOf(product?.description ?: "") }
    // New products default to a safety stock of "10".
    val safeStock = remember { mutableStateOf(product?.safeStock?.toString() ?: "10") }
    // 保质期开关：编辑时取 product.hasExpiryDate，新建默认关闭
    val hasExpiry = remember { mutableStateOf(product?.hasExpiryDate ?: false) }
    // With no product, or a null productionDate, the field starts at today's date. An edited
    // product whose date is 0 shows an empty field, because formatDate returns "".
    val productionDateText = remember { mutableStateOf(product?.productionDate?.let { formatDate(it) } ?: todayString()) }
    // A shelf life of 0 or less shows as an empty field, not "0".
    val shelfLifeText = remember { mutableStateOf(product?.takeIf { it.shelfLife > 0 }?.shelfLife?.toString() ?: "") }
    val shelfError = remember { mutableStateOf<String?>(null) }

    // 收集宿主派发的扫码结果，写入条码字段；dialogBarcodeFlow 为 null 时不监听
    LaunchedEffect(dialogBarcodeFlow) {
        // collect suspends for as long as the effect lives. It is cancelled and restarted when a
        // different flow is passed, and cancelled when the dialog leaves composition. Each scan
        // replaces the barcode and clears any earlier barcode error.
        dialogBarcodeFlow?.collect { code ->
            barcode.value = code
            barcodeError.value = null
        }
    }

    // 根据商品类型决定可选计量单位：称重商品只可选重量单位，其它商品用通用单位列表
    val weightUnits = listOf("斤", "kg", "G", "克")
    // Neither list is remembered; both are rebuilt on every recomposition.
    val unitsList = listOf("件", "个", "只", "双", "对", "套", "份", "把", "支", "条", "片", "块", "台", "部", "瓶", "罐", "桶", "盒", "袋", "包", "箱", "提", "束", "扎", "卷", "张", "组", "打", "斤", "两", "kg", "g", "L", "ml", "升", "毫升", "米", "cm")

    // Choosing type 2 narrows the choices to weight units. The current unit value is not changed
    // here, so it may hold a unit outside the narrowed list.
    val units = if (productType.intValue == 2) weightUnits else unitsList

    // Tapping outside or pressing back calls onDismiss; whether the form closes is left to the
    // caller.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            // 占满宽度、90% 高度
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.large
        ) {
            ProductEditDialogContent(
                product = product,
                onDismiss = onDismiss,
                TYPE_STANDARD = 0,
                TYPE_NON_STANDARD = 1,
                TYPE_WEIGHTED = 2,
                scope = scope,
                context = context,
                productType = productType,
                weightUnits = weightUnits,
                unit = unit,
                barcode = barcode,
                barcodeError = barcodeError,
                name = name,
                nameError = nameError,
                showCategoryDropdown = showCategoryDropdown,
                categories = categories,
                category = category,
                price = price,
                priceError = priceError,
                cost = cost,
                suggestPrice = suggestPrice,
                stock = stock,
                showUnitDropdown = showUnitDropdown,
                units = units,
                brand = brand,
                supplier = supplier,
                spec = spec,
                imageUrl = imageUrl,
                showQrUpload = showQrUpload,
                qrBitmap = qrBitmap,
                qrError = qrError,
                qrStatus = qrStatus,
                safeStock = safeStock,
                hasExpiry = hasExpiry,
                productionDateText = productionDateText,
                shelfLifeText = shelfLifeText,
                shelfError = shelfError,
                description = description,
                unitChangeConfirm = unitChangeConfirm,
                onConfirm = onConfirm,
                unitChangeApproved = unitChangeApproved
            )
        }
    }

    // The upload dialog is composed after the edit dialog, so it shows on top. Dismissing it only
    // clears showQrUpload. Any polling loop in startQrUpload notices this at its next check and
    // stops.
    if (showQrUpload.value) {
        Dialog(onDismissRequest = { showQrUpload.value = false }) {
            Surface(
                modifier = Modifier.widthIn(max = 380.dp),
                shape = RoundedCornerShape(16.dp),
                color = PosColor.white
            ) {
                QrUploadContent(
                    qrBitmap = qrBitmap,
                    qrError = qrError,
                    qrStatus = qrStatus,
                    scope = scope,
                    context = context,
                    showQrUpload = showQrUpload,
                    imageUrl = imageUrl
                )
            }
        }
    }
}

/**
 * 手机扫码上传商品图片：创建上传会话、显示二维码，每 2 秒轮询一次，收到图片后写入 imageUrl。
 */
fun startQrUpload(
    scope: CoroutineScope,
    showQrUpload: MutableState<Boolean>,
    qrBitmap: MutableState<android.graphics.Bitmap?>,
    qrError: MutableState<String>,
    qrStatus: MutableState<String>,
    context: android.content.Context,
    imageUrl: MutableState<String>
) {
    // State is reset synchronously before launching, so the dialog opens at once with a progress
    // message. The bitmap and error from an earlier attempt are cleared.
    showQrUpload.value = true
    qrBitmap.value = null
    qrError.value = ""
    qrStatus.value = "正在生成二维码…"
    // The scope comes from rememberCoroutineScope in the dialog, so this job is cancelled when the
    // dialog leaves composition.
    scope.launch {
        val creds = com.selvolix.weighingscale.data.remote.NetworkClient.getInstance(context)
        val session = creds.createQrUploadSession("pos_product")
        // A missing session or a blank upload URL ends the attempt with an error, and no QR code
        // is drawn.
        if (session == null || session.uploadUrl.isNullOrBlank()) {
            qrStatus.value = ""
            qrError.value = "二维码生成失败，请检查网络与登录状态后重试"
            return@launch
        }
        qrBitmap.value = com.selvolix.weighingscale.ui.components.generateQrBitmap(session.uploadUrl, 560)
        qrStatus.value = "等待手机上传…"
        // If expireSeconds is missing, 300 is used, giving a deadline of now + 300000 ms. A zero
        // or negative value makes the deadline already passed, which the check below reports at
        // once.
        val deadline = System.currentTimeMillis() + (session.expireSeconds ?: 300) * 1000L
        if (System.currentTimeMillis() >= deadline) {
            qrStatus.value = ""; qrError.value = "二维码已过期，请点「重新生成」"; return@launch
        }
        // The first poll waits 2 s. Before each poll the open flag is checked, so closing the
        // dialog ends the loop without another network call.
        kotlinx.coroutines.delay(2000)
        if (!showQrUpload.value) return@launch
        // A null ticket is sent as an empty string rather than stopping the attempt.
        var status = creds.pollQrUpload(session.ticket ?: "")
        while (true) {
            // Any status not listed here, including a null result from a failed poll, falls
            // through and keeps waiting until the deadline.
            when (status?.status) {
                "done" -> {
                    // A "done" status with a blank URL leaves imageUrl unchanged, but the dialog
                    // still shows success and closes.
                    status?.imageUrl?.takeIf { it.isNotBlank() }?.let { imageUrl.value = it }
                    qrStatus.value = "✅ 已收到图片"
                    // The 500 ms pause lets the success message be seen before the dialog closes.
                    kotlinx.coroutines.delay(500)
                    showQrUpload.value = false
                    return@launch
                }
                "expired", "invalid" -> {
                    qrStatus.value = ""; qrError.value = "二维码已过期，请点「重新生成」"; return@launch
                }
                "cancelled" -> {
                    qrStatus.value = ""; qrError.value = "会话已取消"; return@launch
                }
            }
            // The deadline is checked after each non-final status. With the default 300 s and a 2
            // s delay, that allows roughly 150 polls.
            if (System.currentTimeMillis() >= deadline) {
                qrStatus.value = ""; qrError.value = "二维码已过期，请点「重新生成」"; return@launch
            }
            kotlinx.coroutines.delay(2000)
            if (!showQrUpload.value) return@launch
            status = creds.pollQrUpload(session.ticket ?: "")
        }
    }
}
