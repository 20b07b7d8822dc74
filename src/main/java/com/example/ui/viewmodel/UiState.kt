package com.example.ui.viewmodel

import com.example.data.api.DiagnosticResult
import com.example.data.model.AppItem
import com.example.data.model.FileItem
import com.example.data.model.LicenseItem
import com.example.data.model.SessionItem
import com.example.data.model.User
import com.example.data.model.UserItem
import com.example.data.model.VariableItem

/**
 * Single immutable snapshot of the screen state; every field has a default, so UiState() is the
 * logged-out dashboard with no data loaded. Updates go through copy(), so fields not named keep
 * their values. userStatusFilter defaults to "ALL" and survives screen changes, while
 * userAppFilter null applies no app filter. Nullable messages such as lastGeneratedLicenseKey and
 * successMessage stay shown until a copy sets them back to null.
 */
data class UiState(
    // Auth
    val isLoggedIn: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val currentUser: User? = null, // logged-in user profile
    
    // Navigation
    val currentScreen: Screen = Screen.DASHBOARD,
    val selectedApp: AppItem? = null,
    val selectedLicense: LicenseItem? = null,
    val selectedUser: UserItem? = null,
    val userStatusFilter: String = "ALL", // Persistent filter
    val userAppFilter: String? = null,
    
    // Data
    val apps: List<AppItem> = emptyList(),
    val licenses: List<LicenseItem> = emptyList(),
    val users: List<UserItem> = emptyList(),
    val sessions: List<SessionItem> = emptyList(),
    val files: List<FileItem> = emptyList(),
    val variables: List<VariableItem> = emptyList(),
    
    // Properties
    val isLoadingData: Boolean = false,
    val dataErrorMessage: String? = null,
    val premiumMessage: String? = null,
    val searchQuery: String = "",
    
    // Created key feedback
    val lastGeneratedLicenseKey: String? = null,
    val successMessage: String? = null,

    // Password Reset
    val showForgotPassword: Boolean = false,
    val passwordResetMessage: String? = null, // Success message / error

    // Backend Diagnostic
    val diagnosticResult: DiagnosticResult? = null,
    val isRunningDiagnostics: Boolean = false,
    
    // Paywall / Locked Features
    val lockedFeatureScreen: Screen? = null,
    
    // Subscription Refresh state
    val isRefreshingSubscription: Boolean = false,
    val subscriptionErrorMessage: String? = null
)
