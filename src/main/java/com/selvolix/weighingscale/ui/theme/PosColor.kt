package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Application color palette.
 */
object PosColor {
    // === Brand ===
    val Brand = Color(0xFF2563EB)
    /**
     * Hex literals are ARGB; the leading FF makes every color fully opaque.
     */
    val BrandDark = Color(0xFF1D4ED8)
    val BrandLight = Color(0xFF3B82F6)
    val BrandSoft = Color(0xFFDBEAFE)
    val BrandSoftText = Color(0xFF1E40AF)

    // === Semantic — status ===
    val Success = Color(0xFF10B981)
    val SuccessDark = Color(0xFF059669)
    val SuccessSoft = Color(0xFFD1FAE5)
    val SuccessSoftText = Color(0xFF065F46)

    val Warning = Color(0xFFF59E0B)
    val WarningDark = Color(0xFFD97706)
    val WarningSoft = Color(0xFFFEF3C7)
    val WarningSoftText = Color(0xFF92400E)

    val Danger = Color(0xFFEF4444)
    val DangerDark = Color(0xFFDC2626)
    val DangerSoft = Color(0xFFFEE2E2)
    val DangerSoftText = Color(0xFF991B1B)

    val Info = Color(0xFF0EA5E9)
    val InfoSoft = Color(0xFFE0F2FE)
    val InfoSoftText = Color(0xFF075985)

    // === Violet accent ===
    val Accent = Color(0xFF7C3AED)
    val AccentSoft = Color(0xFFEDE9FE)
    val AccentSoftText = Color(0xFF5B21B6)

    // === Teal ===
    val Teal = Color(0xFF0D9488)
    val TealSoft = Color(0xFFCCFBF1)
    val TealSoftText = Color(0xFF115E59)

    // === Neutral grey scale ===
    val Ink900 = Color(0xFF0F172A)
    val Ink800 = Color(0xFF1E293B)
    val Ink700 = Color(0xFF334155)
    val Ink600 = Color(0xFF475569)
    val Ink500 = Color(0xFF64748B)
    val Ink400 = Color(0xFF94A3B8)
    /**
     * Line300 through Bg50 continue the Ink scale, each lighter than the last.
     */
    val Line300 = Color(0xFFCBD5E1)
    val Line200 = Color(0xFFE2E8F0)
    val Bg100 = Color(0xFFF1F5F9)
    val Bg50 = Color(0xFFF8FAFC)
    val White = Color(0xFFFFFFFF)

    // === Payment method identity ===
    val PayWechat = Color(0xFF07C160)
    val PayAlipay = Color(0xFF1677FF)
    /**
     * Same value as Success, and PayCoupon matches Warning; changing one does not update the
     * other.
     */
    val PayCash = Color(0xFF10B981)
    val PayCard = Color(0xFF8B5CF6)
    val PayCoupon = Color(0xFFF59E0B)

    /** Dark mode palette — same roles, remapped values. */
    object Dark {
        // Ink, Ink2, Line, Bg and Surface repeat the Line200, Ink400, Ink700, Ink900 and Ink800
        // values as separate literals.
        val Ink = Color(0xFFE2E8F0)
        val Ink2 = Color(0xFF94A3B8)
        val Line = Color(0xFF334155)
        val Bg = Color(0xFF0F172A)
        val Surface = Color(0xFF1E293B)
    }

    /**
     * HUD palette — dark backgrounds with bright accent colors.
     */
    object Hud {
        val BgTop = Color(0xFF0B1220)
        val BgBottom = Color(0xFF16233A)
        val Grid = Color(0xFF1E2E4A)
        val Line = Color(0xFF2A3E5F)
        val Ink = Color(0xFFE6EDF7)
        val Ink2 = Color(0xFF93A4C0)
        val Cyan = Color(0xFF22D3EE)
        /**
         * Same values as BrandLight and PayCard, stored as separate literals.
         */
        val Blue = Color(0xFF3B82F6)
        val Violet = Color(0xFF8B5CF6)
        val Green = Color(0xFF34D399)
        val Amber = Color(0xFFFBBF24)
        val Rose = Color(0xFFFB7185)
    }
}
