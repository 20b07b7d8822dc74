package com.example.data.repository

/**
 * The backend answered 403: the feature or limit needs a higher plan.
 */
class PremiumRequiredException(
    message: String = "Status: 403\nMessage: premium_required\nReason: This feature requires an upgraded plan."
) : Exception(message)
