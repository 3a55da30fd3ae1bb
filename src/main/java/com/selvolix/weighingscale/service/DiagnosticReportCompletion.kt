/*
 * Hands the diagnostic report and the test result held in a mutable reference to the completion
 * callback.
 */
package com.selvolix.weighingscale.service

import kotlin.jvm.internal.Ref

private suspend fun CashDrawerService.completeDiagnosticReport(
    onComplete: (CashDrawerService.CashDrawerDiagnosticReport, CashDrawerService.DrawerCommandTestResult) -> Unit,
    diagnostics: CashDrawerService.CashDrawerDiagnosticReport,
    directTest: Ref.ObjectRef<CashDrawerService.DrawerCommandTestResult>
) {
    // The reference is read here, so the callback gets its current value.
    onComplete(diagnostics, directTest.element)
}
