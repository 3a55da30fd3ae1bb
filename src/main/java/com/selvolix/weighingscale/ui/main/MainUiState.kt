/*
 * Holds the state the main cashier screen renders. WeightConsumer collects the weight flow on its
 * own, so live scale readings reach only the composable that shows them; MainUiState has no weight
 * field. MainUiState is one immutable snapshot of everything else: the cart, the pricing breakdown
 * from total down to final amount, member, coupon and promotion choices, payment flows, device and
 * server status, and the open or closed state of every dialog. Dialogs are opened by setting a
 * show flag together with their pending or editing fields, and the screen reads both from the same
 * snapshot.
 */
package com.selvolix.weighingscale.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.selvolix.weighingscale.data.model.CartItem
import com.selvolix.weighingscale.data.model.CashierSettings
import com.selvolix.weighingscale.data.model.Coupon
import com.selvolix.weighingscale.data.model.FeatureFlags
import com.selvolix.weighingscale.data.model.LabelTemplate
import com.selvolix.weighingscale.data.model.Member
import com.selvolix.weighingscale.data.model.MemberCoupon
import com.selvolix.weighingscale.data.model.Order
import com.selvolix.weighingscale.data.model.Payment
import com.selvolix.weighingscale.data.model.Product
import com.selvolix.weighingscale.data.model.ProductCategory
import com.selvolix.weighingscale.data.model.Promotion
import com.selvolix.weighingscale.data.model.ReceiptTemplate
import com.selvolix.weighingscale.data.model.RoundingType
import com.selvolix.weighingscale.data.scale.ScaleConnectionState
import com.selvolix.weighingscale.data.service.PromotionOutcome
import kotlinx.coroutines.flow.StateFlow

/**
 * 独立订阅重量 StateFlow，并把当前重量状态交给 content 渲染。
 */
@Composable
fun WeightConsumer(
    weightFlow: StateFlow<WeightUiState>,
    content: @Composable (WeightUiState) -> Unit
) {
    // collectAsState starts from the flow's current value, so the first frame already shows a real
    // reading. Because the value is read inside this composable, each new reading recomposes only
    // this scope and not the caller that holds MainUiState.
    val state by weightFlow.collectAsState()
    // content gets a plain snapshot, so it should take the weight from this parameter instead of
    // collecting the flow again.
    content(state)
}

/**
 * UI state of the main cashier screen.
 */
data class MainUiState(
    val scaleConnectionState: ScaleConnectionState = ScaleConnectionState.DISCONNECTED,
    val deviceStatus: String = "",
    val statusMessage: String = "",
    val errorMessage: String = "",
    val toastMessage: String = "",
    val successMessage: String = "",
    val products: List<Product> = emptyList(),
    val selectedProduct: Product? = null,
    val cartItems: List<CartItem> = emptyList(),
    val categories: List<ProductCategory> = emptyList(),
    // Pricing
    val totalAmount: Double = 0.0,
    val promotionDiscount: Double = 0.0,
    val promotionOutcome: PromotionOutcome = PromotionOutcome.EMPTY,
    val discountAmount: Double = 0.0,
    val memberDiscount: Double = 0.0,
    val couponDiscount: Double = 0.0,
    val roundingAmount: Double = 0.0,
    val finalAmount: Double = 0.0,
    val roundingType: RoundingType = RoundingType.AUTO,
    val priceChangeReason: String = "",
    // Member
    val members: List<Member> = emptyList(),
    val currentMember: Member? = null,
    val memberSearchResult: String = "",
    val memberPoints: Int = 0,
    /** Pending virtual member ID */
    val pendingVirtualMemberId: String? = null,
    /** Whether member needs to provide phone number */
    val needMemberPhone: Boolean = false,
    // Points
    val estimatedPoints: Int = 0,
    // Points deduction (积分抵扣)
    val pointsDiscount: Double = 0.0,
    // Coupon
    val currentCoupon: Coupon? = null,
    val couponSearchResult: String = "",
    // Promotion
    val promotions: List<Promotion> = emptyList(),
    /** 当前订单被勾选禁用的促销规则 ID。 */
    val disabledPromotionIds: Set<String> = emptySet(),
    // Order
    val orders: List<Order> = emptyList(),
    val suspendedOrders: List<Order> = emptyList(),
    // Payment
    val showPaymentDialog: Boolean = false,
    val receivedAmount: Double = 0.0,
    val changeAmount: Double = 0.0,
    // QR Pay
    val showQrPayDialog: Boolean = false,
    val qrPayState: QrPayState = QrPayState(),
    // Scan Pay
    val showScanPayDialog: Boolean = false,
    val scanPayState: ScanPayState = ScanPayState(),
    // Mixed payment / Combo pay
    val showMixedPaymentDialog: Boolean = false,
    val pendingCashAmount: Double = 0.0,
    val comboPayActive: Boolean = false,
    // Member card
    val showMemberCardDialog: Boolean = false,
    // Voucher (代金券)
    val showVoucherSelectDialog: Boolean = false,
    val memberCoupons: List<MemberCoupon> = emptyList(),
    val selectedVoucher: MemberCoupon? = null,
    val voucherDeductAmount: Double = 0.0,
    // Complement payment (补差价)
    val showComplementDialog: Boolean = false,
    val showComplementCashInput: Boolean = false,
    val pendingDeductions: List<Payment> = emptyList(),
    val complementRemaining: Double = 0.0,

    // Payment channel availability
    val directPayEnabled: Boolean = true,
    val sqbEnabled: Boolean = true,
    val cashierChannelsLoaded: Boolean = false,
    // Scan result
    val scanResult: String = "",
    // Order complete
    val orderComplete: Boolean = false,
    val lastOrder: Order? = null,
    // Payment result
    val paymentResultVisible: Boolean = false,
    val paymentResultSuccess: Boolean = true,
    val paymentResultMessage: String = "",
    val paymentResultShowCashDetail: Boolean = false,
    val paymentResultCash: Double = 0.0,
    val paymentResultChange: Double = 0.0,
    // Displays
    val customerDisplayData: CustomerDisplayData = CustomerDisplayData(),
    val adContent: String = "",
    // Settings
    val settings: CashierSettings = CashierSettings(),
    val featureFlags: FeatureFlags = FeatureFlags(),
    // Offline / server status
    val isOffline: Boolean = false,
    val serverStatus: ServerStatus = ServerStatus.Unknown,
    val serverMessage: String = "",
    // Dialogs (controlled via state)
    val showSuspendDialog: Boolean = false,
    val showPriceChangeDialog: Boolean = false,
    val showMemberDialog: Boolean = false,
    val showAddProductDialog: Boolean = false,
    val pendingBarcode: String = "",
    /** Pre-filled product info for the add-product dialog */
    val pendingProductName: String = "",
    val pendingCategory: String = "",
    val pendingSuggestPrice: String = "",
    val pendingSpec: String = "",
    val pendingImageUrl: String = "",
    val showStockInDialog: Boolean = false,
    val showEditCartItemDialog: Boolean = false,
    val editingCartItemId: String = "",
    val showAiRecognizeDialog: Boolean = false,
    // Templates
    val receiptTemplates: List<ReceiptTemplate> = emptyList(),
    val labelTemplates: List<LabelTemplate> = emptyList(),
    val currentReceiptTemplate: ReceiptTemplate? = null,
    val currentLabelTemplate: LabelTemplate? = null,
    val showTemplateManagement: Boolean = false,
    val showLabelTemplateEditor: Boolean = false,
    val editingLabelTemplate: LabelTemplate? = null,
    val showReceiptTemplateEditor: Boolean = false,
    val editingReceiptTemplate: ReceiptTemplate? = null,
    // Product search
    val productSearchQuery: String = "",
    val remoteSearchResults: List<Product> = emptyList(),
    val remoteSearching: Boolean = false,
    // Expiry alert
    val expiryAlert: ExpiryAlert? = null,
    val pendingExpiryProduct: Product? = null,
    // Zero-price check
    val zeroPriceAlert: ZeroPriceAlert? = null,
    val pendingZeroPriceProduct: Product? = null,
    // Truncated barcode check
    val truncatedBarcodeAlert: TruncatedBarcodeAlert? = null,
    // Store-coded barcode dialog
    val showStoreCodeDialog: Boolean = false,
    val pendingStoreCodeBarcode: String = "",
    val pendingStoreCodeProductionDate: String = "",
    val pendingStoreCodeShelfLife: String = "",

    // Douyin voucher verification (抖音券核销)
    val showDouyinVerifyDialog: Boolean = false,
    val douyinVerifyState: DouyinVerifyState = DouyinVerifyState(),
)
