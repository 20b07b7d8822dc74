/*
 * Full-screen password-reset form driven by AppViewModel's uiState. The typed email lives only in
 * local Compose state, while the loading flag, error and result messages come from the view model.
 * The button sends the trimmed email through requestPasswordReset. While isLoading is set, the
 * button is disabled and shows a spinner; afterwards errorMessage appears in a banner or
 * passwordResetMessage appears under the field. The system back gesture and the text button leave
 * the same way, both calling showForgotPassword(false).
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.ui.components.ErrorBanner
import com.example.ui.components.GlassCard
import com.example.ui.theme.CyanPrimary
import com.example.ui.theme.DarkBg
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceElevated
import com.example.ui.theme.StatusActive
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.AppViewModel

/**
 * Asks the backend to send a reset link to the typed email, then shows its answer.
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    // uiState is collected as Compose state, so each new state recomposes the screen and the
    // banner, result text and button react without further wiring.
    val uiState by viewModel.uiState.collectAsState()
    // The email is held with remember only. It survives recomposition but resets to empty when the
    // screen leaves composition or the activity is recreated.
    var email by remember { mutableStateOf("") }
    // While this screen is composed, the system back gesture is captured and returns to sign-in
    // the same way as the Back to Sign In button.
    BackHandler { viewModel.showForgotPassword(false) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DarkBg)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth followed by widthIn caps the form at 500dp on wide screens, and the Box's
        // centre alignment keeps it in the middle.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 500.dp)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "Reset Password",
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold),
                color = TextPrimary
            )
            Text(
                text = "Enter the email of your account to receive a reset link.",
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary
            )

            // Dismissing the banner calls clearMessages rather than hiding it locally, because the
            // banner shows for as long as errorMessage is non-null.
            uiState.errorMessage?.let { error ->
                ErrorBanner(message = error, onDismiss = { viewModel.clearMessages() })
            }

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth().testTag("reset_email_input"),
                    label = { Text("Email Address") },
                    leadingIcon = { Icon(Icons.Default.Email, contentDescription = null, tint = CyanPrimary) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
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

                // A non-null passwordResetMessage is shown in the success colour below the field;
                // the text is whatever the view model stores.
                uiState.passwordResetMessage?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = StatusActive
                    )
                }

                // The button needs a non-blank email and no request in flight, which also blocks
                // repeat taps while loading. An all-space entry counts as blank, so trimming never
                // sends an empty string; it only strips leading and trailing spaces.
                Button(
                    onClick = { viewModel.requestPasswordReset(email.trim()) },
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(48.dp),
                    enabled = !uiState.isLoading && email.isNotBlank(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CyanPrimary,
                        contentColor = DarkBg,
                        disabledContainerColor = DarkBorder,
                        disabledContentColor = TextMuted
                    )
                ) {
                    // The spinner replaces the label inside the fixed 48dp button, so the button's
                    // height stays the same while loading.
                    if (uiState.isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = DarkBg, strokeWidth = 2.dp)
                    } else {
                        Text("Send Reset Link", fontWeight = FontWeight.Bold)
                    }
                }
            }

            // align centres this button alone within the left-aligned Column.
            TextButton(
                onClick = { viewModel.showForgotPassword(false) },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Text("Back to Sign In", color = CyanPrimary)
            }
        }
    }
}
