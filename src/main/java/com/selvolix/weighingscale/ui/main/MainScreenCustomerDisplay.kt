package com.selvolix.weighingscale.ui.main

/** 顾客屏数据的空回调。 */
internal object MainScreenCustomerDisplay : Function1<CustomerDisplayData, Unit> { override fun invoke(p1: CustomerDisplayData) { } }
