/*
 * Lists the ways a sale can be paid.
 */
package com.selvolix.weighingscale.ui.main

enum class PaymentType { NONE, CASH, WECHAT, ALIPAY, UNION_PAY, SHOUQIANBA, MEMBER_CARD, MIXED }
