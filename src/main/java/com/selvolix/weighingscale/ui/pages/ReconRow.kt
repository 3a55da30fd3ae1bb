package com.selvolix.weighingscale.ui.pages

/** 轧账行 */
internal data class ReconRow(val label: String, val count: Int?, val amount: Double, val hint: String = "")
