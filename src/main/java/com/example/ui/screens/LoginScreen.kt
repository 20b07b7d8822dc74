/*
 * Renders the combined sign-in and registration screen from the state the view model exposes, plus
 * a few field values held locally across recompositions. The screen reads the loading, error and
 * diagnostic values from that state. It calls back into the view model to log in, register, run
 * network diagnostics, clear messages or diagnostic results, and ask for the forgot-password flow,
 * and it redraws when the view model emits new state. A non-null diagnostic result opens a dialog
 * showing the DNS and HTTPS test outcomes, with a button that copies the raw log to the clipboard.
 * A single set of inputs serves both tabs: one boolean adds the username field, changes labels and
 * keyboards, and decides whether submission calls register or login.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.api.DiagnosticResult
import com.example.ui.components.ErrorBanner
import com.example.ui.components.GlassCard
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.CyanLight
import com.example.ui.theme.CyanPrimary
import com.example.ui.theme.DarkBg
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceCard
import com.example.ui.theme.DarkSurfaceElevated
import com.example.ui.theme.StatusActive
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.AppViewModel

/**
 * The only input besides the modifier is the view model. Every network outcome shown here
 * (loading, errors, diagnostics) comes from its uiState, so the instance passed in must be the
 * same one that handles the callbacks. The modifier is applied only to the outer Box, ahead of its
 * own size, background and inset padding.
 */
@Composable
fun LoginScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    // collectAsState subscribes to the flow and triggers recomposition on each new emission. The
    // dialog, both spinners, the error banner and canSubmit below therefore always reflect the
    // latest state value, with no extra wiring.
    val uiState by viewModel.uiState.collectAsState()
    // Used to drop focus before a submit, which also closes the soft keyboard as the request
    // starts.
    val focusManager = LocalFocusManager.current
    // Needed only by the dialog's copy button, for the clipboard system service and the Toast.
    val context = LocalContext.current

    // These values survive recomposition because of remember. They are not rememberSaveable, so
    // they reset whenever the screen leaves the composition or the activity is recreated, for
    // example on rotation.
    var isRegisterTab by remember { mutableStateOf(false) }
    // Read only while the register tab is active. Switching back to sign-in keeps the text, so
    // returning to register shows it again.
    var username by remember { mutableStateOf("") }
    // Shared by both tabs: the same text is the email-or-username for login and the email for
    // registration. Typing on one tab and then switching carries the value across.
    var emailOrUser by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Only changes how the password is drawn and which eye icon shows. The stored value is
    // unaffected.
    var passwordVisible by remember { mutableStateOf(false) }

    // Show diagnostic dialog if set
    uiState.diagnosticResult?.let { diag: DiagnosticResult ->
        AlertDialog(
            onDismissRequest = { viewModel.clearDiagnosticResult() },
            title = {
                Text(
                    text = "Diagnostics",
                    color = CyanPrimary
                )
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The hostname shown comes from the diagnostic result, not from the fixed
                    // connection text at the bottom of the screen. If the two differ, this line
                    // reflects what was actually tested.
                    Text(
                        text = "Production Target: https://${diag.hostname}/",
                        style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                        color = CyanLight
                    )

                    // DNS Test
                    Surface(
                        color = (if (diag.dnsSuccess) StatusActive else StatusDanger).copy(alpha = 0.15f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, if (diag.dnsSuccess) StatusActive else StatusDanger),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The card colour, border and heading colour are all chosen from the same
                        // dnsSuccess flag, so a result is styled entirely as success or entirely
                        // as failure.
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(
                                text = "DNS Test (InetAddress.getByName):",
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                color = if (diag.dnsSuccess) StatusActive else StatusDanger
                            )
                            Spacer(Modifier.height(2.dp))
                            // Success prints the resolved IP and failure prints the DNS error
                            // text. Both are read straight from the result, with no formatting
                            // applied here.
                            Text(
                                text = if (diag.dnsSuccess) {
                                    "RESOLVED -> IP: ${diag.resolvedIp}"
                                } else {
                                    "FAILED -> ${diag.dnsError}"
                                },
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace
                                ),
                                color = TextPrimary
                            )
                        }
                    }

                    // HTTPS Test
                    Surface(
                        color = (if (diag.httpsSuccess) StatusActive else StatusDanger).copy(alpha = 0.15f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, if (diag.httpsSuccess) StatusActive else StatusDanger),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Same layout as the DNS card, driven by httpsSuccess. The two tests are
                        // shown independently, so DNS can pass while HTTPS fails.
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(
                                text = "HTTPS Connection Test:",
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                color = if (diag.httpsSuccess) StatusActive else StatusDanger
                            )
                            Spacer(Modifier.height(2.dp))
                            // On failure the exception type is shown in brackets, with "Error"
                            // used when it is null. For example, exceptionType null and httpsError
                            // "timeout" gives "FAILED -> [Error] timeout", while "SSLException"
                            // and "handshake" gives "FAILED -> [SSLException] handshake".
                            Text(
                                text = if (diag.httpsSuccess) {
                                    "CONNECTED -> HTTP ${diag.httpStatus}"
                                } else {
                                    "FAILED -> [${diag.exceptionType ?: "Error"}] ${diag.httpsError}"
                                },
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace
                                ),
                                color = TextPrimary
                            )
                        }
                    }

                    // Extra hint when the hostname could not be resolved
                    if (!diag.dnsSuccess) {
                        // Shown only when DNS failed. An HTTPS failure with working DNS gets no
                        // tip card.
                        Surface(
                            color = DarkSurfaceElevated,
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, DarkBorder),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Text(
                                    text = "Tip: check your network, VPN or Private DNS settings and try again.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = TextSecondary
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("NOVA PORTAL Diagnostics", diag.rawLog)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, "Diagnostic log copied to clipboard", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CyanPrimary,
                        contentColor = DarkBg
                    )
                ) {
                    // The button puts diag.rawLog on the primary clip as plain text and shows a
                    // short toast. It does not clear the result, so the dialog stays open after
                    // copying.
                    Text("Copy Log", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.clearDiagnosticResult() }) {
                    // Close, back and tapping outside all call clearDiagnosticResult. The dialog
                    // is drawn whenever diagnosticResult is non-null, so it disappears only once
                    // the view model clears that field in the emitted state.
                    Text("Close", color = TextSecondary)
                }
            },
            containerColor = DarkSurfaceCard
        )
    }

    // The outer box paints the full screen and then pads for the status and navigation bars, so
    // content sits between the system bars. Center alignment centers the column vertically when it
    // is shorter than the screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DarkBg)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // The width is capped at 500dp and then filled, so wide screens get a centred column.
        // Scrolling is applied last so the whole padded column scrolls when the keyboard shrinks
        // the space.
        Column(
            modifier = Modifier
                .widthIn(max = 500.dp)
                .fillMaxWidth()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Shield logo badge
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(DarkSurfaceElevated)
                    .border(1.5.dp, CyanPrimary, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The badge icon carries an accessibility label. The other leading icons on this
                // screen pass null because a text label already sits next to them.
                Icon(
                    imageVector = Icons.Default.Shield,
                    contentDescription = "NOVA PORTAL",
                    tint = CyanPrimary,
                    modifier = Modifier.size(36.dp)
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text = "NOVA PORTAL",
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp
                ),
                color = TextPrimary
            )
            
            Text(
                text = "Authentication & Licensing Platform",
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary
            )

            // A small gap separates the subtitle from the row holding the diagnose button.
            Spacer(Modifier.height(6.dp))

            // Secure tag with Diagnostics button
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Surface(
                    color = DarkSurfaceCard,
                    shape = RoundedCornerShape(20.dp),
                    border = BorderStroke(1.dp, DarkBorder)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                    }
                }

                Spacer(Modifier.width(8.dp))

                // Diagnostic Tools button
                OutlinedButton(
                    onClick = { viewModel.runNetworkDiagnostics() },
                    modifier = Modifier.height(28.dp).testTag("diagnose_network_button"),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                    shape = RoundedCornerShape(20.dp),
                    border = BorderStroke(1.dp, CyanGlow)
                ) {
                    // While isRunningDiagnostics is true, the content switches to a 12dp spinner
                    // and "Testing...". The button itself has no enabled condition, so it still
                    // accepts taps during a run, and each tap calls runNetworkDiagnostics again.
                    if (uiState.isRunningDiagnostics) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = CyanPrimary,
                            strokeWidth = 1.5.dp
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("Testing...", style = MaterialTheme.typography.labelSmall, color = CyanPrimary)
                    } else {
                        // The icon is decorative, hence the null description, because the
                        // "Diagnose" label follows it.
                        Icon(
                            imageVector = Icons.Default.NetworkCheck,
                            contentDescription = null,
                            tint = CyanPrimary,
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("Diagnose", style = MaterialTheme.typography.labelSmall, color = CyanPrimary)
                    }
                }
            }

            // Space before the optional error block, or before the card when no error is present.
            Spacer(Modifier.height(20.dp))

            // Display error message banner
            uiState.errorMessage?.let { error ->
                ErrorBanner(
                    message = error,
                    onDismiss = { viewModel.clearMessages() }
                )
                // Whenever an error message is present, the banner is followed by a second entry
                // point into the same diagnostics call. The prompt therefore appears only
                // alongside an error.
                Spacer(Modifier.height(8.dp))
                // Dismissing the banner calls clearMessages, which removes both the banner and
                // this button, because both live inside the same let block on errorMessage.
                TextButton(
                    onClick = { viewModel.runNetworkDiagnostics() },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .testTag("error_diagnose_button")
                ) {
                    Text("Need to diagnose connection tunnels?", color = CyanPrimary, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
            }

            // Main Toggle between Login and Register
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                // A two-segment tab control. Each button has weight 1f, so each takes half the
                // row. The selected one gets CyanPrimary with DarkBg text and the other is
                // transparent with muted text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(DarkSurface)
                        .padding(4.dp)
                ) {
                    // Tabs only flip the local flag. They clear neither the typed fields nor the
                    // error message from state.
                    Button(
                        onClick = { isRegisterTab = false },
                        modifier = Modifier.weight(1f).testTag("tab_signin"),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (!isRegisterTab) CyanPrimary else Color.Transparent,
                            contentColor = if (!isRegisterTab) DarkBg else TextSecondary
                        ),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        Text("Sign In", fontWeight = FontWeight.Bold)
                    }
                    Button(
                        onClick = { isRegisterTab = true },
                        modifier = Modifier.weight(1f).testTag("tab_register"),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isRegisterTab) CyanPrimary else Color.Transparent,
                            contentColor = if (isRegisterTab) DarkBg else TextSecondary
                        ),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        Text("Register", fontWeight = FontWeight.Bold)
                    }
                }

                // The fields start below the tab row after this gap, in both tabs.
                Spacer(Modifier.height(20.dp))

                // The username field is composed only on the register tab. While hidden, its text
                // stays in the remembered state above.
                if (isRegisterTab) {
                    // Unlike the two fields below, this one sets no keyboard options or actions.
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier.fillMaxWidth().testTag("register_username_input"),
                        label = { Text("Username") },
                        placeholder = { Text("Choose a username") },
                        leadingIcon = {
                            Icon(Icons.Default.Person, contentDescription = null, tint = CyanPrimary)
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedContainerColor = DarkSurfaceElevated,
                            unfocusedContainerColor = DarkSurface,
                            focusedBorderColor = CyanPrimary,
                            unfocusedBorderColor = DarkBorder
                        )
                    )
                    Spacer(Modifier.height(14.dp))
                }

                // The label, placeholder, leading icon and keyboard type all follow the tab.
                // Register offers the email keyboard, while sign-in uses plain text because a
                // username is also accepted.
                OutlinedTextField(
                    value = emailOrUser,
                    onValueChange = { emailOrUser = it },
                    modifier = Modifier.fillMaxWidth().testTag("email_input"),
                    label = { Text(if (isRegisterTab) "Email Address" else "Email or Username") },
                    placeholder = { Text(if (isRegisterTab) "user@example.com" else "Enter credentials") },
                    leadingIcon = {
                        Icon(
                            imageVector = if (isRegisterTab) Icons.Default.Email else Icons.Default.AccountCircle,
                            contentDescription = null,
                            tint = CyanPrimary
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (isRegisterTab) KeyboardType.Email else KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedContainerColor = DarkSurfaceElevated,
                        unfocusedContainerColor = DarkSurface,
                        focusedBorderColor = CyanPrimary,
                        unfocusedBorderColor = DarkBorder
                    )
                )

                // Same 14dp gap as after the username field, keeping the spacing even in both
                // tabs.
                Spacer(Modifier.height(14.dp))

                // The password is stored exactly as typed. The visual transformation masks only
                // its display, never the value sent to the view model.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth().testTag("password_input"),
                    label = { Text("Password") },
                    leadingIcon = {
                        Icon(Icons.Default.Lock, contentDescription = null, tint = CyanPrimary)
                    },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows what a tap will do: the open eye while the password
                            // is hidden, the crossed eye while it is visible. The content
                            // description follows the same rule.
                            Icon(
                                imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (passwordVisible) "Hide password" else "Show password",
                                tint = TextSecondary
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus()
                            // The Done key submits only when the button could: no request in
                            // flight and the same fields filled.
                            if (uiState.isLoading || password.isEmpty() || emailOrUser.isEmpty() || (isRegisterTab && username.isEmpty())) {
                                // Returns from the onDone lambda only. This condition is the
                                // negation of canSubmit below, so the Done key can never submit
                                // while the button is disabled. For example, on the sign-in tab an
                                // empty username does not block submission, because username is
                                // checked only when isRegisterTab is true.
                                return@KeyboardActions
                            }
                            if (isRegisterTab) {
                                // The Done key submits through the same calls as the button. The
                                // username and email are trimmed, but the password is sent exactly
                                // as typed, since spaces may be part of it.
                                viewModel.register(username.trim(), emailOrUser.trim(), password)
                            } else {
                                // Login receives the trimmed identifier and the untouched
                                // password, the same as the button's sign-in branch.
                                viewModel.login(emailOrUser.trim(), password)
                            }
                        }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedContainerColor = DarkSurfaceElevated,
                        unfocusedContainerColor = DarkSurface,
                        focusedBorderColor = CyanPrimary,
                        unfocusedBorderColor = DarkBorder
                    )
                )

                // Forgot password is offered only on the sign-in tab. The screen just passes true
                // to the view model, and what appears as a result depends on how that state is
                // consumed.
                if (!isRegisterTab) {
                    Spacer(Modifier.height(8.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The link is aligned to the end edge by the surrounding full-width box,
                        // and its padding is reduced so it sits close to the field.
                        TextButton(
                            onClick = { viewModel.showForgotPassword(true) },
                            modifier = Modifier.testTag("forgot_password_button"),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
                        ) {
                            Text("Forgot Password?", style = MaterialTheme.typography.labelSmall, color = CyanPrimary)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                val canSubmit = !uiState.isLoading && password.isNotEmpty() &&
                    (if (isRegisterTab) username.isNotEmpty() && emailOrUser.isNotEmpty() else emailOrUser.isNotEmpty())

                // No duplicate-request guard is needed in the handler itself, because enabled =
                // canSubmit already rejects taps while isLoading is true or a required field is
                // empty.
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        if (isRegisterTab) {
                            // Register uses the trimmed username and email and the raw password,
                            // matching the Done key path.
                            viewModel.register(username.trim(), emailOrUser.trim(), password)
                        } else {
                            viewModel.login(emailOrUser.trim(), password)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("submit_auth_button"),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CyanPrimary,
                        contentColor = DarkBg,
                        disabledContainerColor = DarkBorder,
                        disabledContentColor = TextMuted
                    )
                ) {
                    // During loading the button is already disabled, since canSubmit is false, so
                    // this spinner and text are drawn in the disabled content colour on the
                    // DarkBorder container.
                    if (uiState.isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = DarkBg,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Authenticating with nimbus...")
                    } else {
                        // The idle label follows the tab, so the button text tells the user which
                        // call a tap will make.
                        Text(
                            text = if (isRegisterTab) "Create Account" else "Sign In to Dashboard",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }

            // Space between the form card and the hints at the bottom of the scrolling column.
            Spacer(Modifier.height(24.dp))

            // Hint shown when the server hostname cannot be resolved
            val cannotResolveHost = uiState.errorMessage?.contains("cannot resolve the production server") == true
            // True only when the error message contains that exact lowercase phrase. The contains
            // check is case-sensitive, so the card appears only while the view model's error text
            // keeps that wording.
            if (cannotResolveHost) {
                // Drawn above the fixed connection text and separated from it by the spacer below,
                // only while the resolve-failure phrase is in the current error.
                Surface(
                    color = DarkSurfaceCard,
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, CyanGlow),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Direct connection to https://auth.nimbus.example/",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Spacer that belongs to the conditional card, so it disappears together with it
                // and leaves no extra gap when there is no resolve error.
                Spacer(Modifier.height(16.dp))
            }

            // Connection info tip
            Text(
                text = "Direct connection to https://auth.nimbus.example/\nSession cookie ax9_session stored safely in client keystore.",
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                ),
                color = TextMuted,
                textAlign = TextAlign.Center
            )
        }
    }
}
