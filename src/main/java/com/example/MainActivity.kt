/*
 * Shows the sign-in flow in Compose. One AppViewModel, scoped to this activity, is passed to all
 * three screens. Its uiState decides which screen is shown, and changes between screens
 * cross-fade.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.ui.screens.ForgotPasswordScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.MainDashboardScreen
import com.example.ui.theme.AnupamXAuthTheme
import com.example.ui.viewmodel.AppViewModel

class MainActivity : ComponentActivity() {

    /**
     * Using `by viewModels()` keeps the same instance across configuration changes, so the auth
     * state survives a rotation.
     */
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AnupamXAuthTheme {
                // Collecting inside setContent recomposes on every uiState change, and the Pair
                // below is rebuilt from each new state.
                val state by viewModel.uiState.collectAsState()

                // Crossfade between dashboard, forgot-password and login screens
                Crossfade(
                    targetState = Pair(state.isLoggedIn, state.showForgotPassword),
                    label = "auth_screen_transition"
                ) { (isAuthenticated, isForgotPassword) ->
                    if (isAuthenticated) {
                        // The login flag is checked first, so a state with both flags true still
                        // shows the dashboard.
                        MainDashboardScreen(viewModel = viewModel)
                    } else if (isForgotPassword) {
                        ForgotPasswordScreen(viewModel = viewModel)
                    } else {
                        LoginScreen(viewModel = viewModel)
                    }
                }
            }
        }
    }
}
