/*
 * Renders the subscription page from the view model's UI state. It reads the current user's plan,
 * falling back to FREE when there is no user, along with the refresh flag and error message. It
 * then lays out one scrolling column: an optional error banner, the active-tier card with its
 * limits, a monthly/yearly toggle, three tier cards and a payment section. The billing cycle is a
 * local remembered string that only picks the prices and periods passed into the Premium and
 * Reseller Pro cards. Refresh goes out through refreshSubscription and comes back only through
 * uiState, while every upgrade, extend and checkout action opens the same website constant in a
 * viewing activity.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PlanType
import com.example.ui.components.GlassCard
import com.example.ui.components.SectionHeader
import com.example.ui.theme.AccentIndigo
import com.example.ui.theme.CyanPrimary
import com.example.ui.theme.DarkBg
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurfaceCard
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.AppViewModel

// ═══════════════════════════════════════════════════════════════════════════════
// Subscription & Plans Screen.
// Free  → ₹0       — 1 App · 15 Users · 15 Licenses · Licensing Engine · C++/C# SDK
// Premium ★ Recommended → ₹500/month or ₹800/year — Unlimited all · API · Webhooks · Files · Sessions
// Reseller Pro → ₹800/month or ₹1500/year — Premium + sell to customers
// ═══════════════════════════════════════════════════════════════════════════════

private const val OFFICIAL_WEBSITE_URL = "https://auth.example/"
/**
 * The payment box shows this constant and the Copy button writes it to the clipboard, so changing
 * it here updates both places.
 */
private const val OFFICIAL_UPI_ID = "example-payee@upi"

/**
 * All user actions leave through either the view model or the composition's LocalContext. That
 * context must be able to start activities and hand out the clipboard service.
 */
@Composable
fun SubscriptionScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    // collectAsState subscribes to the view model's state stream, and each new value recomposes
    // this whole column. The refresh spinner, header label and error banner therefore follow the
    // latest state without extra wiring.
    val state by viewModel.uiState.collectAsState()
    // This context is captured by the click lambdas below for startActivity, clipboard access and
    // the toast. It is not used during layout itself.
    val context = LocalContext.current

    // A null currentUser is treated as FREE, so the screen shows free limits and marks the Free
    // card as current instead of failing. Every later tier check reads this one value.
    val currentPlan = state.currentUser?.planType ?: PlanType.FREE
    val isRefreshing = state.isRefreshingSubscription
    // remember keeps the choice across recompositions but not after the screen leaves the
    // composition, so each new visit starts on "monthly". The price checks compare only against
    // "monthly", so any other string would highlight no tab and still show yearly prices.
    var cycle by remember { mutableStateOf("monthly") } // "monthly" or "yearly"

    // The caller's modifier is applied first, before padding and scrolling. verticalScroll makes
    // the banner, cards and payment section scroll as one column with 16dp gaps between sections.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // ── Section Header ───────────────────────────────────────────────────
        SectionHeader(
            title = "Subscription & Plans",
            subtitle = "Manage your platform tier and resource allocations",
            actionText = if (isRefreshing) "Syncing..." else "Refresh",
            actionIcon = Icons.Default.Refresh,
            onActionClick = { viewModel.refreshSubscription() }
        )

        // ── Sync error banner ────────────────────────────────────────────────
        if (state.subscriptionErrorMessage != null) {
            // The banner exists only while the state carries an error message. It vanishes on the
            // next state without one, so clearing the message is up to the view model.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = StatusDanger.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, StatusDanger.copy(alpha = 0.4f))
            ) {
                // The icon and spacer take fixed width, and the message takes the rest of the row.
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = "Error",
                        tint = StatusDanger,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) lets a long message wrap inside the remaining width instead of
                    // pushing the row past the banner's edge.
                    Text(
                        text = state.subscriptionErrorMessage ?: "Sync error",
                        color = TextPrimary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // ── Active Tier Card ─────────────────────────────────────────────────
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            borderColor = if (currentPlan.isFree) DarkBorder else CyanPrimary
        ) {
            // The text column takes all spare width through weight(1f), which keeps the refresh
            // control pinned at the row's end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Static label. Only the plan name below it changes with the account.
                    Text(
                        text = "ACTIVE SUBSCRIPTION",
                        color = TextSecondary,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp
                        )
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The plan name is cyan for any non-free plan and plain for FREE. Together
                        // with the card border chosen just above, this colors every paid tier the
                        // same way.
                        Text(
                            text = currentPlan.displayName,
                            color = if (currentPlan.isFree) TextPrimary else CyanPrimary,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                        // The chip's background follows the same isFree split: the neutral border
                        // color on FREE, translucent cyan on any paid plan.
                        if (currentPlan.isFree) {
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = DarkBorder
                            ) {
                                Text(
                                    text = "",
                                    color = TextPrimary
                                )
                            }
                        } else {
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = CyanPrimary.copy(alpha = 0.2f)
                            ) {
                                Text(
                                    text = "",
                                    color = CyanPrimary
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    // Fixed caption that does not depend on whether the last refresh succeeded.
                    // Failures show only in the banner above.
                    Text(
                        text = "Synchronized with auth.example",
                        style = MaterialTheme.typography.bodySmall,
                        color = TextMuted
                    )
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // While a refresh runs, the spinner replaces the button, so this card's
                    // control cannot start a second refresh. The header action stays clickable and
                    // only changes its label to "Syncing...".
                    if (isRefreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = CyanPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // The test tag lets UI tests find and tap this button directly.
                        IconButton(
                            onClick = { viewModel.refreshSubscription() },
                            modifier = Modifier.testTag("refresh_subscription_button")
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = "Refresh subscription", tint = CyanPrimary)
                        }
                    }
                }
            }

            // The spacer, divider and spacer separate the plan header from the limit breakdown,
            // with 14dp above the line and 12dp below.
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = DarkBorder)
            Spacer(Modifier.height(12.dp))

            // Current Limits Breakdown
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The limits are fixed text chosen only by isFree, not read from the account, so
                // every paid plan shows "Unlimited". For example, FREE gives "1 App", "15 Users",
                // "15 Keys" and a red "Locked", while PREMIUM gives three "Unlimited" and
                // "Enabled". Changing the free quotas means editing these strings and the Free
                // card's feature list together.
                LimitStatItem("Applications", if (currentPlan.isFree) "1 App" else "Unlimited")
                LimitStatItem("Users", if (currentPlan.isFree) "15 Users" else "Unlimited")
                LimitStatItem("Licenses", if (currentPlan.isFree) "15 Keys" else "Unlimited")
                // This is the only item that passes isLocked, so it is the only value that can
                // turn red, and only on FREE.
                LimitStatItem("Personal API", if (currentPlan.isFree) "Locked" else "Enabled", isLocked = currentPlan.isFree)
            }
        }

        // ── Billing Cycle Tabs ───────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This label sits at the row's start and the pill toggle at its end through
            // SpaceBetween.
            Text(
                text = "AVAILABLE TIERS",
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            )

            // Pill Toggle Billing Cycle
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = DarkSurfaceCard,
                border = BorderStroke(1.dp, DarkBorder)
            ) {
                // The 2dp padding inside the bordered pill leaves a small gap between the outline
                // and the highlighted tab's own rounded background.
                Row(
                    modifier = Modifier.padding(2.dp)
                ) {
                    // Monthly Tab
                    CycleTabButton(
                        text = "Monthly",
                        selected = cycle == "monthly",
                        onClick = { cycle = "monthly" }
                    )
                    // Yearly / Savings Tab
                    CycleTabButton(
                        text = "Yearly (Save)",
                        selected = cycle == "yearly",
                        onClick = { cycle = "yearly" }
                    )
                }
            }
        }

        // ── Subscription Tier Comparison Cards ────────────────────────────────

        // 1. FREE PLAN
        TierPlanCard(
            title = "FREE",
            price = "₹0",
            period = "Forever",
            badge = if (currentPlan == PlanType.FREE) "CURRENT PLAN" else null,
            isCurrent = currentPlan == PlanType.FREE,
            accentColor = TextSecondary,
            unlockedFeatures = listOf(
                "1 Application",
                "15 Application Users",
                "15 Licenses",
                "Licensing Engine & HWID Protection",
                "C++ / C# SDK Access"
            ),
            lockedFeatures = listOf(
                "Personal API",
                "Webhooks",
                "Files",
                "Sessions",
                "Event Logs",
                "Variables",
                "Rules",
                "Other Premium/Reseller resources"
            ),
            onUpgradeClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_WEBSITE_URL)))
            },
            showUpgradeButton = false
        )

        // 2. PREMIUM PLAN (Recommended)
        TierPlanCard(
            title = "PREMIUM",
            price = if (cycle == "monthly") "₹500" else "₹800",
            period = if (cycle == "monthly") "/ month" else "/ year",
            badge = if (currentPlan == PlanType.PREMIUM) "CURRENT PLAN" else "RECOMMENDED",
            isCurrent = currentPlan == PlanType.PREMIUM,
            accentColor = CyanPrimary,
            unlockedFeatures = listOf(
                "Unlimited apps, users & licenses",
                "API, webhooks & files",
                "Sessions & event logs",
                "User variables & rules",
                "Priority platform features"
            ),
            lockedFeatures = emptyList(),
            onUpgradeClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_WEBSITE_URL)))
            },
            showUpgradeButton = true
        )

        // 3. RESELLER PRO PLAN
        TierPlanCard(
            title = "RESELLER PRO",
            price = if (cycle == "monthly") "₹800" else "₹1500",
            period = if (cycle == "monthly") "/ month" else "/ year",
            badge = if (currentPlan == PlanType.RESELLER_PRO) "CURRENT PLAN" else "ENTERPRISE",
            isCurrent = currentPlan == PlanType.RESELLER_PRO,
            accentColor = AccentIndigo,
            unlockedFeatures = listOf(
                "Everything in Premium",
                "Sell applications to customers",
                "Customer accounts & permissions",
                "Dedicated reseller panel",
                "All resources unlimited"
            ),
            lockedFeatures = emptyList(),
            onUpgradeClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_WEBSITE_URL)))
            },
            showUpgradeButton = true
        )

        // ── Payment Information Section ──────────────────────────────────────
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, DarkBorder, RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp)),
            color = DarkSurfaceCard
        ) {
            // Groups the heading, instructions, UPI box and checkout button with 12dp between
            // each.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Payment Information",
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                // Tells users that payment happens off-app. Nothing on this screen records a
                // payment or changes the plan, and a new plan appears only after a later refresh.
                Text(
                    text = "Subscription payments and approvals are processed exclusively through the official website. " +
                            "Send funds to the verified UPI ID below and submit your transaction reference on the website.",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    lineHeight = 20.sp
                )

                // Official UPI Box with copy button
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = DarkBg,
                    border = BorderStroke(1.dp, DarkBorder)
                ) {
                    // Places the ID text and the Copy button at opposite ends of the box.
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = "Official UPI ID",
                                color = TextMuted,
                                style = MaterialTheme.typography.labelSmall
                            )
                            // A monospace font keeps each character of the ID distinct for users
                            // who copy it by hand.
                            Text(
                                text = OFFICIAL_UPI_ID,
                                color = CyanPrimary,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }
                        // Copy builds a plain-text clip labelled "UPI ID" and sets it as the
                        // primary clip, replacing whatever was there. It then confirms with a
                        // short toast that repeats the copied ID. The cast relies on
                        // CLIPBOARD_SERVICE returning a ClipboardManager, as the platform does.
                        OutlinedButton(
                            onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("UPI ID", OFFICIAL_UPI_ID)
                                clipboard.setPrimaryClip(clip)
                                Toast.makeText(context, "UPI ID copied: $OFFICIAL_UPI_ID", Toast.LENGTH_SHORT).show()
                            },
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, DarkBorder)
                        ) {
                            // Cyan text matches the ID above it, while the outline keeps the
                            // button lower in emphasis than the checkout button below.
                            Text("Copy", color = CyanPrimary)
                        }
                    }
                }

                // Main checkout button -> redirect to official website
                Button(
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_WEBSITE_URL)))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanPrimary)
                ) {
                    // DarkBg text gives contrast against the cyan container color set on this
                    // button.
                    Text("Checkout on Website", color = DarkBg, fontWeight = FontWeight.Bold)
                }
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, StatusWarning.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp)),
            color = DarkSurfaceCard
        ) {
        }

        // Adds 16dp after the last section. This comes on top of the column's 16dp spacing and its
        // 16dp padding, so the last card can scroll clear of the bottom edge.
        Spacer(Modifier.height(16.dp))
    }
}

// Helper composable for compact limitation display in active card
@Composable
private fun LimitStatItem(label: String, value: String, isLocked: Boolean = false) {
    // Puts the value above its label, both centered, so the four items line up evenly when the
    // parent row spreads them with SpaceBetween.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // isLocked changes only the value's color to StatusDanger. The label below stays muted
        // either way.
        Text(
            text = value,
            color = if (isLocked) StatusDanger else TextPrimary,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
        )
        // The fixed 10sp size overrides the labelSmall default so four labels fit side by side.
        Text(
            text = label,
            color = TextMuted,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }
}

// Tab button for toggling monthly / yearly pricing
@Composable
private fun CycleTabButton(text: String, selected: Boolean, onClick: () -> Unit) {
    // The whole surface is clickable, and selection is passed in, so the tab keeps no state. Its
    // highlight follows the parent's cycle value on the next recomposition, and tapping the
    // selected tab again just writes the same value.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(6.dp),
        color = if (selected) CyanPrimary.copy(alpha = 0.2f) else Color.Transparent
    ) {
        // A selected tab gets cyan bold text on a translucent cyan background. An unselected tab
        // is transparent, so the pill's own surface shows through.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = if (selected) CyanPrimary else TextSecondary,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontSize = 11.sp
            )
        )
    }
}

// Card containing full plan feature list for each subscription tier
@Composable
private fun TierPlanCard(
    title: String,
    price: String,
    period: String,
    badge: String?,
    isCurrent: Boolean,
    accentColor: Color,
    unlockedFeatures: List<String>,
    lockedFeatures: List<String>,
    onUpgradeClick: () -> Unit,
    showUpgradeButton: Boolean
) {
    // The border is cyan whenever the card is current, whatever its accent. A current Reseller Pro
    // card therefore has a cyan outline while its badge and price stay indigo.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = if (isCurrent) CyanPrimary else DarkBorder,
                shape = RoundedCornerShape(14.dp)
            )
            .clip(RoundedCornerShape(14.dp)),
        color = DarkSurfaceCard
    ) {
        // Stacks header, price, divider, feature lists and the optional button. The 16dp padding
        // also spaces them from the border.
        Column(modifier = Modifier.padding(16.dp)) {
            // Tier header row with title and badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title and optional badge sit at opposite ends of the header row.
                Text(
                    text = title,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
                // A null badge draws no chip. On this screen only the Free card passes null, which
                // happens when FREE is not the current plan.
                badge?.let { label ->
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = accentColor.copy(alpha = 0.2f),
                        border = BorderStroke(1.dp, accentColor.copy(alpha = 0.4f))
                    ) {
                        // The badge text and its translucent background and outline all derive
                        // from accentColor, so one parameter themes the chip.
                        Text(
                            text = label,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = accentColor,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = 10.sp
                            )
                        )
                    }
                }
            }

            // Only 6dp separates header and price, keeping them visually as one block above the
            // divider.
            Spacer(Modifier.height(6.dp))
            // Pricing display
            Row(verticalAlignment = Alignment.Bottom) {
                // Price and period are separate texts aligned to their bottoms. The period's 4dp
                // bottom padding lifts it toward the larger price's baseline.
                Text(
                    text = price,
                    color = accentColor,
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = period,
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }

            // 12dp on both sides of the divider separates pricing from the feature lists.
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = DarkBorder)
            Spacer(Modifier.height(12.dp))

            // List of unlocked features with checkmarks
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each unlocked feature becomes one check-mark row. An empty list draws no rows,
                // though the divider above still shows.
                for (feat in unlockedFeatures) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The 16dp cyan check contrasts with the smaller 14dp red-tinted lock used
                        // for locked entries below.
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = "Included",
                            tint = CyanPrimary,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = feat,
                            color = TextPrimary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // List of locked features with lock icons
                if (lockedFeatures.isNotEmpty()) {
                    // The locked section renders only when the list has entries. Of the three
                    // cards here, only Free passes any, which is why its heading names the free
                    // tier.
                    Spacer(Modifier.height(4.dp))
                    // This heading is fixed text, so any other caller passing locked features
                    // would show the same wording.
                    Text(
                        text = "PREMIUM-ONLY (LOCKED ON FREE):",
                        color = TextMuted,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 10.sp
                        )
                    )
                    // Each locked feature gets a lock row with muted text, so it reads as
                    // unavailable next to the bright included rows.
                    for (feat in lockedFeatures) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = "Locked",
                                tint = StatusDanger.copy(alpha = 0.7f),
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = feat,
                                color = TextMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            // Action button to upgrade
            if (showUpgradeButton) {
                // showUpgradeButton alone decides whether the button appears. The Free card passes
                // false, so it shows no action button.
                Spacer(Modifier.height(16.dp))
                // The click handler is the same for current and other plans; only colors and label
                // change. For example, a PREMIUM user sees "Extend on Website" on a neutral button
                // in the Premium card and "Upgrade on Website" on cyan in Reseller Pro.
                Button(
                    onClick = onUpgradeClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isCurrent) DarkBorder else CyanPrimary
                    )
                ) {
                    // The icon has no content description because the label beside it already
                    // states the action. Its tint follows the same current/other split as the
                    // text.
                    Icon(
                        imageVector = Icons.Default.OpenInNew,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (isCurrent) TextPrimary else DarkBg
                    )
                    Spacer(Modifier.width(8.dp))
                    // The label text and its color both switch on isCurrent, matching the
                    // container color chosen above.
                    Text(
                        text = if (isCurrent) "Extend on Website" else "Upgrade on Website",
                        color = if (isCurrent) TextPrimary else DarkBg,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
