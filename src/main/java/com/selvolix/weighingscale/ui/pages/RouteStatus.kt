package com.selvolix.weighingscale.ui.pages

/** 路线状态 */
enum class RouteStatus { PENDING, STARTED, COMPLETED, CANCELLED }
