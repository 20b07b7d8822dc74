/*
 * Checks, without an app or a device, how PlanType.fromBackend maps raw plan names to tiers and
 * which screens FeatureAccessControl locks on each tier. It runs as a plain JUnit class with no
 * Android runner.
 */
package com.example

import com.example.data.model.PlanType
import com.example.data.model.User
import com.example.ui.access.FeatureAccessControl
import com.example.ui.viewmodel.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

/** The plan names the backend sends, and which screens each plan unlocks. */
class PlanAccessTest {
    @Test
    fun backendPlanNamesMapToTiersWithResellerCheckedBeforePro() {
        // For example, Reseller Pro maps to RESELLER_PRO even though it contains pro, pro and
        // tier2 map to PREMIUM, and gold, a blank name or null fall back to FREE.
        val expected = mapOf(
            "Reseller Pro" to PlanType.RESELLER_PRO,
            "pro" to PlanType.PREMIUM,
            "Paid" to PlanType.PREMIUM,
            "tier2" to PlanType.PREMIUM,
            "Developer Free" to PlanType.FREE,
            "Community" to PlanType.FREE,
            "gold" to PlanType.FREE,
            " " to PlanType.FREE,
            null to PlanType.FREE
        )
        // Each raw name is the assertion message, so a failure names the input that mapped wrong.
        expected.forEach { (raw, plan) -> assertEquals(raw, plan, PlanType.fromBackend(raw)) }
        // With a null plan, the reseller role alone must still yield RESELLER_PRO.
        assertEquals(PlanType.RESELLER_PRO, User(plan = null, role = "reseller").planType)
    }

    @Test
    fun premiumScreensAreLockedOnlyOnTheFreePlan() {
        // On FREE, the locked set and the set whose required plan is Premium must both equal
        // exactly these eight screens.
        val premiumScreens = setOf(
            Screen.PERSONAL_API, Screen.SESSIONS, Screen.WEBHOOKS, Screen.FILES,
            Screen.VARIABLES, Screen.RULES, Screen.EVENT_LOGS, Screen.API_DOCS
        )
        assertEquals(premiumScreens, Screen.entries.filter { FeatureAccessControl.isFeatureLocked(it, PlanType.FREE) }.toSet())
        assertEquals(premiumScreens, Screen.entries.filter { FeatureAccessControl.getRequiredPlanName(it) == "Premium" }.toSet())
        // Neither paid tier locks any screen.
        assertEquals(emptyList<Screen>(), Screen.entries.filter { FeatureAccessControl.isFeatureLocked(it, PlanType.PREMIUM) })
        assertEquals(emptyList<Screen>(), Screen.entries.filter { FeatureAccessControl.isFeatureLocked(it, PlanType.RESELLER_PRO) })
        assertEquals("API Explorer is a Premium feature.", FeatureAccessControl.getLockedTitle(Screen.API_DOCS))
    }
}
