/*
 * Renders the page for whichever side-nav item is selected, as a composable function object that a
 * caller can hand to an animated-content host taking a scope and a `SideNavItem`. Dialog flags and
 * the selected item are `MutableState` objects owned by the caller, so writes made here, such as
 * opening a dialog or switching back to POS, are seen by the caller and the other branches. Each
 * branch reads only the state it needs. Inventory and delivery start loading through
 * `LaunchedEffect` when they are entered. Several child pages, the exchange entry and the alerts
 * dialog return to POS by writing `SideNavItem.POS` into `selectedNavItem`.
 */
package com.selvolix.weighingscale.ui.main

import android.content.Context

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selvolix.weighingscale.data.model.OrderSource
import com.selvolix.weighingscale.data.remote.NetworkClient
import com.selvolix.weighingscale.service.DeviceManager
import com.selvolix.weighingscale.ui.components.AlertListDialog
import com.selvolix.weighingscale.ui.components.AlertViewModel
import com.selvolix.weighingscale.ui.components.SideNavItem
import com.selvolix.weighingscale.ui.pages.AiRecognizePage
import com.selvolix.weighingscale.ui.pages.DeliveryPage
import com.selvolix.weighingscale.ui.pages.InventoryPage
import com.selvolix.weighingscale.ui.pages.ManualDeliveryDialog
import com.selvolix.weighingscale.ui.pages.MemberPage
import com.selvolix.weighingscale.ui.pages.OrderPage
import com.selvolix.weighingscale.ui.pages.ProcessingPage
import com.selvolix.weighingscale.ui.pages.ProductsPage
import com.selvolix.weighingscale.ui.pages.PromotionPage
import com.selvolix.weighingscale.ui.pages.ReportPage
import com.selvolix.weighingscale.ui.pages.SplitLabelPage
import com.selvolix.weighingscale.ui.pages.VoiceProductPage

/**
 * 侧边导航内容渲染
 * 根据当前选中的导航项渲染对应页面
 */
class SideNavContent(
    private val viewModel: MainViewModel,
    private val onDebugClick: () -> Unit,
    private val onAdminClick: () -> Unit,
    private val onMarketingClick: () -> Unit,
    private val onSettingClick: () -> Unit,
    private val uiState: State<MainUiState>,
    private val onLockScreen: () -> Unit,
    private val context: Context,
    private val alertViewModel: AlertViewModel,
    private val showPaymentDialog: MutableState<Boolean>,
    private val showSuspendDialog: MutableState<Boolean>,
    private val showPriceChangeDialog: MutableState<Boolean>,
    private val showMemberDialog: MutableState<Boolean>,
    private val showAddProductDialog: MutableState<Boolean>,
    private val showSuspendNoteDialog: MutableState<Boolean>,
    private val selectedProductForDetail: MutableState<com.selvolix.weighingscale.data.model.Product?>,
    private val showProductDetailDialog: MutableState<Boolean>,
    private val showDrawerPasswordDialog: MutableState<Boolean>,
    private val selectedNavItem: MutableState<SideNavItem>,
    private val editingProduct: MutableState<com.selvolix.weighingscale.data.model.Product?>,
    private val showEditProductDialog: MutableState<Boolean>
) : @Composable (androidx.compose.animation.AnimatedContentScope, SideNavItem) -> Unit {

    /**
     * Dispatches on `item` alone; the animated scope parameter is not read in the body, and items
     * without a branch render nothing.
     */
    @Composable
    override fun invoke(
        animatedScope: androidx.compose.animation.AnimatedContentScope,
        item: SideNavItem
    ) {
        // Each branch is a separate piece of composition, so anything `remember`ed inside it is
        // dropped when another item is selected and built again when this one is re-entered.
        when (item) {
            SideNavItem.POS -> {
                // The delegate reads `uiState.value`, so this branch recomposes whenever the main
                // UI state changes.
                val state by uiState
                // Reading each flag's `.value` here subscribes this branch to that flag, so
                // toggling any dialog flag recomposes it and passes the new boolean down.
                val show = showPaymentDialog.value
                val showS = showSuspendDialog.value
                val showP = showPriceChangeDialog.value
                val showM = showMemberDialog.value
                val showA = showAddProductDialog.value
                // Setters are remembered without keys because they only capture the constructor's
                // `MutableState` objects. `onUpdateWeight` reads `uiState.value` when it is
                // called, not the delegated `state`, so it always uses the latest state rather
                // than the one from this recomposition.
                CashierContent(
                    state = state,
                    viewModel = viewModel,
                    showPayment = show,
                    showSuspend = showS,
                    showPriceChange = showP,
                    showMember = showM,
                    showAddProduct = showA,
                    setShowPayment = remember { { showPaymentDialog.value = it } },
                    setShowSuspend = remember { { showSuspendDialog.value = it } },
                    setShowPriceChange = remember { { showPriceChangeDialog.value = it } },
                    setShowMember = remember { { showMemberDialog.value = it } },
                    setShowAddProduct = remember { { showAddProductDialog.value = it } },
                    onDebugClick = onDebugClick,
                    onAdminClick = onAdminClick,
                    onMarketingClick = onMarketingClick,
                    onSettingClick = onSettingClick,
                    onShowSuspendNoteDialog = remember { ShowSuspendNoteHandler(showSuspendNoteDialog) },
                    onShowSuspendListDialog = remember { { showSuspendDialog.value = true } },
                    onUpdateWeight = remember(viewModel, uiState) { { viewModel.updateWeight(it, uiState.value) } },
                    onLockScreen = onLockScreen,
                    onShowProductDetail = remember(viewModel) {
                        { product ->
                            selectedProductForDetail.value = product
                            // The product is stored before the flag is raised, so anything that
                            // reacts to the flag finds the product already set.
                            showProductDetailDialog.value = true
                        }
                    },
                    onClearWeight = remember(viewModel) { { viewModel.clearWeight() } },
                    onShowDrawerPassword = remember { { showDrawerPasswordDialog.value = true } },
                    onNavigateToManage = remember(viewModel) { { selectedNavItem.value = SideNavItem.PRODUCT_MANAGE } }
                )
            }

            // The product-management list shows local products together with any remote search
            // hits, so items found only remotely can still be edited, promoted or printed.
            SideNavItem.PRODUCT_MANAGE -> {
                val state by uiState
                // Recomputed only when either list reference changes. `distinctBy` keeps the first
                // entry per id, so local products win. For example, local [A(1), B(2)] with remote
                // [B'(2), C(3)] gives [A, B, C]. With no remote results, the local list is
                // returned unchanged.
                val allProducts = remember(state.products, state.remoteSearchResults) {
                    // Takes one snapshot of the delegated state, so both list reads come from the
                    // same `MainUiState`.
                    val cur = state
                    if (cur.remoteSearchResults.isEmpty()) cur.products
                    else (cur.products + cur.remoteSearchResults).distinctBy { it.id }
                }
                ProductsPage(
                    products = allProducts,
                    searchBarcode = viewModel.productSearchBarcode,
                    onSearchChange = remember(viewModel) { UpdateProductSearchHandler(viewModel) },
                    onEdit = remember {
                        { product ->
                            editingProduct.value = product
                            // Like the detail dialog, the edited product is set before the flag so
                            // the edit dialog opens with a product.
                            showEditProductDialog.value = true
                        }
                    },
                    onPromote = remember(viewModel) { PromoteProductToFormal(viewModel) },
                    onDelete = remember(viewModel) { { viewModel.deleteProducts(it) } },
                    onToggle = remember(viewModel) { { viewModel.toggleProduct(it) } },
                    onRefresh = remember(viewModel) { { viewModel.refreshProducts() } },
                    modifier = Modifier.fillMaxSize(),
                    categories = state.categories,
                    onPrintLabel = remember(viewModel) { PrintProductLabel(viewModel) },
                    onPrintLabels = remember(viewModel) { PrintProductLabels(viewModel) }
                )
            }

            SideNavItem.ORDER -> {
                val state by uiState
                // The order page gets every order, whatever its source; compare the report branch,
                // which filters.
                OrderPage(
                    orders = state.orders,
                    onRefund = remember(viewModel) { RefundOrder(viewModel) },
                    onPrintReceipt = remember(viewModel) { PrintOrderReceipt(viewModel) },
                    modifier = Modifier.fillMaxSize()
                )
            }

            SideNavItem.DELIVERY -> {
                // Deliveries come from their own view-model flow, not from `MainUiState`.
                val deliveries by viewModel.deliveries.collectAsState()
                // The manual-delivery dialog flag is local to this branch, so it starts closed
                // every time the delivery page is entered.
                val manualOpen = remember { mutableStateOf(false) }
                // 进入配送页即加载配送单，与库存页一样
                LaunchedEffect(Unit) { LoadDeliveriesHandler(viewModel)() }
                // Refresh reuses the same handler type as the load on entry, so a manual refresh
                // and the first load do the same work.
                DeliveryPage(
                    deliveries = deliveries,
                    onShareToMeituan = remember(context) { { shareToMeituan(context, it) } },
                    onUpdateStatus = remember(viewModel) { DeliveryStatusHandler(viewModel) },
                    onAcceptOrder = remember(viewModel) { AcceptDeliveryHandler(viewModel) },
                    onRejectOrder = remember(viewModel) { RejectDeliveryHandler(viewModel) },
                    onRefresh = remember(viewModel) { LoadDeliveriesHandler(viewModel) },
                    onManualDelivery = remember { { manualOpen.value = true } },
                    modifier = Modifier.fillMaxSize()
                )
                // The dialog is in the composition only while the flag is true, so its inputs are
                // rebuilt each time it opens.
                if (manualOpen.value) {
                    ManualDeliveryDialog(
                        onDismiss = remember { { manualOpen.value = false } },
                        // CreateDeliveryHandler closes the dialog through manualOpen once the data is handed on.
                        onSubmit = remember(viewModel, context) { CreateDeliveryHandler(viewModel, context, manualOpen) }
                    )
                }
            }

            SideNavItem.REPORT -> {
                val state by uiState
                // Reports cover only orders whose source is `OrderSource.POS`. The filter is not
                // remembered and runs again on every recomposition of this branch.
                ReportPage(
                    orders = state.orders.filter { it.source == OrderSource.POS },
                    modifier = Modifier.fillMaxSize(),
                    products = state.products,
                )
            }

            SideNavItem.MEMBER -> {
                val state by uiState
                // Member import runs against the `context` and is keyed on it. Search, save,
                // delete, recharge and points all go through the view model.
                MemberPage(
                    members = state.members,
                    onImportFromPos = remember(context) { { importMembersFromPos(context, it) } },
                    onSearch = remember(viewModel) { { viewModel.searchMembers(it) } },
                    onSave = remember(viewModel) { { member, isNew -> viewModel.saveMember(member, isNew) } },
                    onDelete = remember(viewModel) { { memberId, name -> viewModel.deleteMember(memberId, name) } },
                    onRecharge = remember(viewModel) { RechargeMemberHandler(viewModel) },
                    onAddPoints = remember(viewModel) { AddMemberPointsHandler(viewModel) },
                    modifier = Modifier.fillMaxSize()
                )
            }

            SideNavItem.PROMOTION -> {
                val state by uiState
                // Promotion toggles are local: disabled ids come from the UI state and are passed
                // back in through `TogglePromotion`.
                PromotionPage(
                    promotions = state.promotions,
                    modifier = Modifier.fillMaxSize(),
                    disabledIds = state.disabledPromotionIds,
                    onToggleLocal = remember(viewModel) { TogglePromotion(viewModel) },
                    categoryNames = state.categories.associate { it.id to it.name }
                )
            }

            // `categoryNames` is built with `associate`, so if two categories share an id, the
            // later name wins.
            SideNavItem.INVENTORY -> {
                // The four inventory flows are collected separately, so each one recomposes the
                // page on its own change.
                val storeStock by viewModel.storeStock.collectAsState()
                val stats by viewModel.storeStockStats.collectAsState()
                val logs by viewModel.inventoryLogs.collectAsState()
                val loading by viewModel.inventoryLoading.collectAsState()
                // The handler object is passed directly as the effect's suspend block. It runs
                // once each time the inventory page is entered and is cancelled when the page
                // leaves composition.
                LaunchedEffect(Unit, block = FetchInventoryOnScope(viewModel))
                // Refresh uses `FetchInventory`, a different handler from the one the entry effect
                // uses.
                InventoryPage(
                    stockItems = storeStock,
                    stats = stats,
                    logs = logs,
                    loading = loading,
                    onRefresh = remember(viewModel) { FetchInventory(viewModel) },
                    onStockInClick = remember(viewModel) { OpenStockInDialog(viewModel) },
                    onDemandSubmit = remember(viewModel) { SubmitStoreDemand(viewModel) },
                    modifier = Modifier.fillMaxSize()
                )
            }

            SideNavItem.SPLIT_LABEL -> {
                // The label-printer service is collected as state from the `DeviceManager`
                // instance obtained with `context`, so the page always receives the current
                // service value.
                val labelPrinterState by DeviceManager.getInstance(context).labelPrinterService.collectAsState()
                SplitLabelPage(
                    viewModel = viewModel,
                    labelPrinterService = labelPrinterState,
                    onBack = remember { SelectPosNavHandler(selectedNavItem) }
                )
            }

            // Exchange has no page of its own. Entering it sends the user back to POS and asks the
            // view model to open the exchange dialog.
            SideNavItem.EXCHANGE -> {
                LaunchedEffect(Unit) {
                    // The state write only swaps the content on a later recomposition, so the next
                    // call still runs inside this effect before the branch leaves composition.
                    selectedNavItem.value = SideNavItem.POS
                    viewModel.onOpenExchangeDialog()
                }
            }

            SideNavItem.VOICE_PRODUCT -> {
                // The branch id is read from the `NetworkClient` instance on every recomposition
                // and is not remembered.
                val branchId = NetworkClient.getInstance(context).branchId
                VoiceProductPage(
                    onBack = remember { SelectPosNavHandler(selectedNavItem) },
                    branchId = branchId
                )
            }

            SideNavItem.AI_RECOGNIZE -> {
                val branchId = NetworkClient.getInstance(context).branchId
                val state by uiState
                // Same merge as product management, with a further filter; it is keyed on the same
                // two lists.
                val allProducts = remember(state.products, state.remoteSearchResults) {
                    val s = state
                    val p = if (s.remoteSearchResults.isEmpty()) s.products
                            else (s.products + s.remoteSearchResults).distinctBy { it.id }
                    // Drops products that are standard and not weighted, since they are not
                    // weighed. Standard weighted items and all non-standard items stay. For
                    // example, `isStandard=true, isWeightedProduct=false` is removed, while
                    // `isStandard=true, isWeightedProduct=true` is kept.
                    p.filterNot {
                        it.isStandard && !it.isWeightedProduct
                    }
                }
                // The page gets the view model's weight state directly and reports a recognized
                // product with its weight through `addRecognizedProduct`.
                AiRecognizePage(
                    onGoBack = remember { SelectPosNavHandler(selectedNavItem) },
                    weightData = viewModel.weightState,
                    onWeightRead = remember(viewModel) {
                        { product, weight -> viewModel.addRecognizedProduct(product, weight) }
                    },
                    branchId = branchId,
                    products = allProducts
                )
            }

            // Processing, like voice products, needs only the branch id and a way back to POS.
            SideNavItem.PROCESSING -> {
                val branchId = NetworkClient.getInstance(context).branchId
                ProcessingPage(
                    onBack = remember { SelectPosNavHandler(selectedNavItem) },
                    branchId = branchId
                )
            }

            // Alerts open as a dialog over an otherwise empty page.
            SideNavItem.AI_ALERTS -> {
                val branchId = NetworkClient.getInstance(context).branchId
                // Dismissing the dialog selects POS, which removes this branch and with it the
                // dialog.
                AlertListDialog(
                    branchId = branchId,
                    onDismiss = remember { { selectedNavItem.value = SideNavItem.POS } },
                    viewModel = alertViewModel
                )
            }

            else -> {}
        }
    }
}
