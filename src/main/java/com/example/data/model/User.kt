package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Missing plan, status and role fall back to "Free", "Active" and "Developer"; a JSON null for
 * plan makes planType use role instead.
 */
@JsonClass(generateAdapter = true)
data class User(
    val id: String? = null,
    val username: String? = null,
    val email: String? = null,
    val plan: String? = "Free",
    val accountId: String? = null,
    val ownerId: String? = null,
    val createdAt: String? = null,
    val status: String? = "Active",
    val role: String? = "Developer"
) {
    /** Plan type derived from [plan], falling back to [role] when the plan is null. */
    val planType: PlanType get() = PlanType.fromBackend(plan ?: role)

    /** Display name of [planType]. */
    val planDisplayName: String get() = planType.displayName
}
