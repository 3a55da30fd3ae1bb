package com.selvolix.weighingscale.ui.main

/** 空操作默认回调。 */
internal object NoDebugClick : Function0<Unit> { override fun invoke() { } }
