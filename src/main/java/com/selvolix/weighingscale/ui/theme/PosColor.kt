package com.selvolix.weighingscale.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Application color palette.
 */
object PosColor {
    // === Brand ===
    val brand = Color(0xFF2563EB)
    /**
     * Hex literals are ARGB; the leading FF makes every color fully opaque.
     */
    val brandDark = Color(0xFF1D4ED8)
    val brandLight = Color(0xFF3B82F6)
    val brandSoft = Color(0xFFDBEAFE)
    val brandSoftText = Color(0xFF1E40AF)

    // === Semantic — status ===
    val success = Color(0xFF10B981)
    val successDark = Color(0xFF059669)
    val successSoft = Color(0xFFD1FAE5)
    val successSoftText = Color(0xFF065F46)

    val warning = Color(0xFFF59E0B)
    val warningDark = Color(0xFFD97706)
    val warningSoft = Color(0xFFFEF3C7)
    val warningSoftText = Color(0xFF92400E)

    val danger = Color(0xFFEF4444)
    val dangerDark = Color(0xFFDC2626)
    val dangerSoft = Color(0xFFFEE2E2)
    val dangerSoftText = Color(0xFF991B1B)

    val info = Color(0xFF0EA5E9)
    val infoSoft = Color(0xFFE0F2FE)
    val infoSoftText = Color(0xFF075985)

    // === Violet accent ===
    val accent = Color(0xFF7C3AED)
    val accentSoft = Color(0xFFEDE9FE)
    val accentSoftText = Color(0xFF5B21B6)

    // === Teal ===
    val teal = Color(0xFF0D9488)
    val tealSoft = Color(0xFFCCFBF1)
    val tealSoftText = Color(0xFF115E59)

    // === Neutral grey scale ===
    val ink900 = Color(0xFF0F172A)
    val ink800 = Color(0xFF1E293B)
    val ink700 = Color(0xFF334155)
    val ink600 = Color(0xFF475569)
    val ink500 = Color(0xFF64748B)
    val ink400 = Color(0xFF94A3B8)
    /**
     * line300 through bg50 continue the ink scale, each lighter than the last.
     */
    val line300 = Color(0xFFCBD5E1)
    val line200 = Color(0xFFE2E8F0)
    val bg100 = Color(0xFFF1F5F9)
    val bg50 = Color(0xFFF8FAFC)
    val white = Color(0xFFFFFFFF)

    // === Payment method identity ===
    val payWechat = Color(0xFF07C160)
    val payAlipay = Color(0xFF1677FF)
    /**
     * Same value as success, and payCoupon matches warning; changing one does not update the
     * other.
     */
    val payCash = Color(0xFF10B981)
    val payCard = Color(0xFF8B5CF6)
    val payCoupon = Color(0xFFF59E0B)

    // === Role names used by some screens (same values as above) ===
    val brand50 = Color(0xFFEFF6FF)
    val brand100 get() = brandSoft
    val brand700 get() = brandDark
    val ink get() = ink900
    val slate get() = ink500
    val textPrimary get() = ink900
    val textSecondary get() = ink500
    val textMuted get() = ink400
    val textInverse get() = white
    val surface get() = white
    val surface0 get() = white
    val surface2 get() = bg100
    val border get() = line200
    val price get() = danger
    val green get() = success
    val greenDark get() = successDark
    val syncGreen get() = payWechat

    // Names used by the cashier dialogs
    val Primary get() = brand
    val Ghost get() = bg100

    /** Dark mode palette — same roles, remapped values. */
    object Dark {
        // Ink, Ink2, Line, Bg and Surface repeat the line200, ink400, ink700, ink900 and ink800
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
        val bgTop = Color(0xFF0B1220)
        val bgBottom = Color(0xFF16233A)
        val grid = Color(0xFF1E2E4A)
        val line = Color(0xFF2A3E5F)
        val ink = Color(0xFFE6EDF7)
        val ink2 = Color(0xFF93A4C0)
        val cyan = Color(0xFF22D3EE)
        /**
         * Same values as brandLight and payCard, stored as separate literals.
         */
        val blue = Color(0xFF3B82F6)
        val violet = Color(0xFF8B5CF6)
        val green = Color(0xFF34D399)
        val amber = Color(0xFFFBBF24)
        val rose = Color(0xFFFB7185)
        val ink3 = Color(0xFF5B6B88)
        val panel = Color(0xFF111B2E)
    }
}
