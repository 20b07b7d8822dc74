/*
 * Decides whether a screen is gated behind a plan tier and builds the upgrade prompt text for it.
 * isFeatureLocked and getRequiredPlanName list the same eight screens, so both must be edited
 * together, and getLockedTitle takes its plan name from the latter.
 */
package com.example.ui.access

import com.example.data.model.PlanType
import com.example.ui.viewmodel.Screen

object FeatureAccessControl {
    fun isFeatureLocked(screen: Screen, planType: PlanType): Boolean {
        return when (screen) {
            // These screens are locked only when the plan is below Premium, while every other
            // screen stays open on any plan.
            Screen.PERSONAL_API,
            Screen.SESSIONS,
            Screen.WEBHOOKS,
            Screen.FILES,
            Screen.VARIABLES,
            Screen.RULES,
            Screen.EVENT_LOGS,
            Screen.API_DOCS -> !planType.isPremiumOrHigher
            else -> false
        }
    }

    fun getRequiredPlanName(screen: Screen): String {
        return when (screen) {
            Screen.PERSONAL_API,
            Screen.SESSIONS,
            Screen.WEBHOOKS,
            Screen.FILES,
            Screen.VARIABLES,
            Screen.RULES,
            Screen.EVENT_LOGS,
            Screen.API_DOCS -> "Premium"
            else -> "Free"
        }
    }

    fun getLockedTitle(screen: Screen): String = "${screen.title} is a ${getRequiredPlanName(screen)} feature."

    fun getLockedMessage(screen: Screen): String = "Upgrade your plan on the official website to unlock ${screen.title}."
}
