package com.example.data.model

/**
 * Plan hierarchy with per-tier limits.
 */
enum class PlanType(
    val displayName: String,
    val tierRank: Int,
    val maxApps: Int,
    val maxUsers: Int,
    val maxLicenses: Int,
) {
    /** Default / Free tier: 1 application, 15 users, 15 licenses */
    FREE("FREE", 0, 1, 15, 15),
    /** Premium tier: Unlimited applications, unlimited users, unlimited licenses */
    PREMIUM("PREMIUM", 1, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE),
    /** Reseller Pro tier: Unlimited applications, unlimited users, unlimited licenses */
    RESELLER_PRO("RESELLER PRO", 2, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE);

    val isFree: Boolean get() = this == FREE
    /**
     * Comparing by rank lets RESELLER_PRO count as premium too.
     */
    val isPremiumOrHigher: Boolean get() = tierRank >= PREMIUM.tierRank
    val isResellerPro: Boolean get() = this == RESELLER_PRO

    companion object {
        fun fromBackend(raw: String?): PlanType {
            // Null, empty or blank input falls back to FREE.
            if (raw.isNullOrBlank()) return FREE
            val clean = raw.trim().uppercase()
            // Order matters: "RESELLER PRO" also contains "PRO", so the RESELLER check must come
            // first. Matching is by substring, so "DEVELOPER_FREE" gives FREE and any unknown
            // value gives FREE.
            return when {
                clean.contains("RESELLER") -> RESELLER_PRO
                clean.contains("PREMIUM") ||
                    clean.contains("PRO") ||
                    clean.contains("PAID") ||
                    clean.contains("TIER2") -> PREMIUM
                // DEVELOPER without FREE counts as a paid plan
                clean.contains("DEVELOPER") && !clean.contains("FREE") -> PREMIUM
                // Catch-all map for typical free hierarchy terms
                clean.contains("FREE") ||
                    clean.contains("COMMUNITY") ||
                    clean.contains("STARTER") ||
                    clean.contains("BASIC") -> FREE
                else -> FREE
            }
        }
    }
}
