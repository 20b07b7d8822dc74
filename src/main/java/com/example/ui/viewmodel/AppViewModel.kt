/*
 * Drives the admin app's screens from one immutable UiState held in a StateFlow, which every
 * method changes only through update with copy. Each action launches a coroutine in viewModelScope
 * and calls the repository, which returns a Result. On success, fold writes data or a success
 * message into state; on failure it writes an error message. Mutating actions then start the
 * matching loader again, so lists come back from the backend rather than being patched locally.
 * All of the ways out of a session go through UnauthorizedException: a failed session check or
 * handleDataError clears the user and sets isLoggedIn to false.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiClient
import com.example.data.model.AppItem
import com.example.data.model.CreateUserRequest
import com.example.data.model.LicenseItem
import com.example.data.model.PlanType
import com.example.data.model.UpdateUserRequest
import com.example.data.model.UserItem
import com.example.data.repository.AuthRepository
import com.example.data.repository.BackendConnectivity
import com.example.data.repository.PremiumRequiredException
import com.example.data.repository.UnauthorizedException
import com.example.data.repository.UsersLoader
import com.example.data.repository.createAppResult
import com.example.data.repository.createLicenseResult
import com.example.data.repository.createUserResult
import com.example.data.session.SessionManager
import com.example.ui.access.FeatureAccessControl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Created with the Application so it can build the SessionManager. The session check runs as soon
 * as the instance exists, so state starts with isLoading set before any screen asks for data.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The same SessionManager is handed to both ApiClient and AuthRepository, so all three work
     * from one store for the session and the cached user.
     */
    private val sessionManager = SessionManager(application)
    private val apiClient = ApiClient(sessionManager)
    /**
     * Public, so UI code can call the repository directly without going through this class's state
     * updates.
     */
    val repository = AuthRepository(apiClient, sessionManager)

    /**
     * The only writable source of UI state. Every change goes through update, which retries its
     * lambda against the latest value, so concurrent coroutines do not overwrite each other's
     * unrelated fields.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        checkExistingSession()
    }

    /**
     * Validates the stored session; when the check fails for any reason other than an
     * explicit unauthorized response, the cached user is kept so the app works offline.
     */
    fun checkExistingSession() {
        // hasSession is true when either a stored session or a cached user exists. Only when both
        // are absent does the method skip the network check and report logged out straight away.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            val cachedUser = sessionManager.getCachedUser()
            val hasSession = sessionManager.hasSession() || cachedUser != null

            if (!hasSession) {
                _uiState.update { it.copy(isLoggedIn = false, isLoading = false) }
                return@launch
            }

            // Try network check
            val result = repository.checkAuth()
            // Three outcomes. Success logs in with the server's user. UnauthorizedException logs
            // out and drops the user. Any other error logs in with the cached user if there is
            // one, and otherwise logs out without an error message.
            result.fold(
                onSuccess = { user ->
                    _uiState.update {
                        // refreshAllDashboardData includes refreshSubscription, which sends its
                        // own checkAuth call and can replace currentUser a second time.
                        it.copy(isLoggedIn = true, isLoading = false, currentUser = user)
                    }
                    refreshAllDashboardData()
                },
                onFailure = { error ->
                    when (error) {
                        is UnauthorizedException -> {
                            _uiState.update {
                                it.copy(isLoggedIn = false, isLoading = false, currentUser = null)
                            }
                        }
                        else -> {
                            // Any other failure - keep the session and show the last-known user
                            if (cachedUser != null) {
                                _uiState.update {
                                    it.copy(
                                        isLoggedIn = true,
                                        isLoading = false,
                                        currentUser = cachedUser
                                    )
                                }
                                // Dashboard loads start even though the server check just failed,
                                // so each loader reports its own failure through handleDataError
                                // or the subscription error field.
                                refreshAllDashboardData()
                            } else {
                                _uiState.update {
                                    it.copy(isLoggedIn = false, isLoading = false)
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Asynchronous diagnostics to show backend/network status.
     */
    fun testBackendConnectivity(onResult: (BackendConnectivity) -> Unit) {
        // The result goes to the callback and is not stored in state. viewModelScope runs on the
        // main dispatcher, so onResult is called on the main thread.
        viewModelScope.launch {
            val connectivity = repository.testBackendConnectivity()
            onResult(connectivity)
        }
    }

    /**
     * Runs network diagnostics and stores the result in the UI state.
     */
    fun runNetworkDiagnostics() {
        viewModelScope.launch {
            // isRunningDiagnostics stays true until the repository call returns. diagnosticResult
            // then stays set until clearDiagnosticResult sets it to null.
            _uiState.update { it.copy(isRunningDiagnostics = true) }
            val result = repository.runNetworkDiagnostics()
            _uiState.update {
                it.copy(
                    isRunningDiagnostics = false,
                    diagnosticResult = result
                )
            }
        }
    }

    fun clearDiagnosticResult() {
        _uiState.update { it.copy(diagnosticResult = null) }
    }

    /**
     * Uses isLoading and errorMessage, the fields for the auth flow, rather than isLoadingData and
     * dataErrorMessage, which the data screens use.
     */
    fun login(emailOrUsername: String, password: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = repository.login(emailOrUsername, password)
            result.fold(
                onSuccess = { user ->
                    _uiState.update {
                        // A successful login always lands on DASHBOARD, whatever screen was in
                        // state before.
                        it.copy(
                            isLoading = false,
                            isLoggedIn = true,
                            currentUser = user,
                            currentScreen = Screen.DASHBOARD
                        )
                    }
                    refreshAllDashboardData()
                },
                onFailure = { error ->
                    _uiState.update {
                        // When the exception has no message, the fixed text "Authentication
                        // failed" is shown instead.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Authentication failed"
                        )
                    }
                }
            )
        }
    }

    /**
     * Follows the same path as login: success logs the new user in on DASHBOARD and starts the
     * dashboard loads, and failure sets errorMessage with the fallback "Registration failed".
     */
    fun register(username: String, email: String, password: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = repository.register(username, email, password)
            result.fold(
                onSuccess = { user ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isLoggedIn = true,
                            currentUser = user,
                            currentScreen = Screen.DASHBOARD
                        )
                    }
                    refreshAllDashboardData()
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Registration failed"
                        )
                    }
                }
            )
        }
    }

    fun logout() {
        viewModelScope.launch {
            // State is reset only after the repository logout has finished.
            repository.logout()
            _uiState.update {
                // Replaces the whole state rather than copying it, so lists, selections, filters
                // and messages all go back to their UiState defaults.
                UiState(isLoggedIn = false, currentScreen = Screen.DASHBOARD)
            }
        }
    }

    /** Shows the centralized locked-feature dialog for [screen], a premium-only destination. */
    fun showLockedFeatureDialog(screen: Screen) {
        // Sets only lockedFeatureScreen. currentScreen stays unchanged, so closing the dialog
        // leaves the user where they were.
        _uiState.update { it.copy(lockedFeatureScreen = screen) }
    }

    /** Dismisses the current locked-feature dialog. */
    fun dismissLockedFeatureDialog() {
        _uiState.update { it.copy(lockedFeatureScreen = null) }
    }

    /**
     * Re-runs the backend auth check so the current user's subscription in the UI
     * matches the server. No client-side entitlement overrides.
     */
    fun refreshSubscription() {
        viewModelScope.launch {
            // Uses its own loading and error fields, so a failed refresh does not touch
            // dataErrorMessage or errorMessage.
            _uiState.update { it.copy(isRefreshingSubscription = true, subscriptionErrorMessage = null) }
            val result = repository.checkAuth()
            result.fold(
                onSuccess = { user ->
                    _uiState.update {
                        // On success the server's user replaces currentUser, and with it the
                        // planType that navigateTo checks for gating.
                        it.copy(
                            currentUser = user,
                            isRefreshingSubscription = false,
                            successMessage = "Subscription synchronized with auth.example"
                        )
                    }
                },
                onFailure = {
                    _uiState.update {
                        // Every failure, UnauthorizedException included, only sets this message.
                        // The user stays logged in and currentUser keeps its previous value.
                        it.copy(
                            isRefreshingSubscription = false,
                            subscriptionErrorMessage = "Unable to refresh subscription. Check your connection and try again."
                        )
                    }
                }
            )
        }
    }

    fun navigateTo(screen: Screen) {
        // With no user in state the plan is treated as FREE, so gating follows the free tier.
        val plan = _uiState.value.currentUser?.planType ?: PlanType.FREE
        
        // Feature Gating Check
        if (FeatureAccessControl.isFeatureLocked(screen, plan)) {
            // A locked screen opens the dialog and returns early. currentScreen, the search query
            // and the messages stay as they were, and nothing is loaded.
            showLockedFeatureDialog(screen)
            return
        }

        // Every allowed navigation clears the search text and the data and premium messages, so a
        // query typed on one list does not filter the next one.
        _uiState.update {
            it.copy(
                currentScreen = screen,
                dataErrorMessage = null,
                premiumMessage = null,
                searchQuery = ""
            )
        }
        
        // Stable auto-refresh on entering screens
        when (screen) {
            // Each screen starts its own loader. APPLICATIONS and MY_APPS share loadApps, and any
            // screen not listed only switches the view.
            Screen.DASHBOARD -> refreshAllDashboardData()
            Screen.APPLICATIONS, Screen.MY_APPS -> loadApps()
            Screen.LICENSES -> loadLicenses()
            Screen.USERS -> loadUsers()
            Screen.SESSIONS -> loadSessions()
            Screen.FILES -> loadFiles()
            Screen.VARIABLES -> loadVariables()
            Screen.SUBSCRIPTION -> refreshSubscription()
            else -> {}
        }
    }

    /**
     * The filter takes internalId and falls back to id. For example, an app with internalId "i7"
     * and id "42" sets the filter to "i7". A null app clears both the selection and the filter but
     * still switches to APP_DETAILS.
     */
    fun selectApp(app: AppItem?) {
        _uiState.update {
            it.copy(
                userAppFilter = app?.internalId ?: app?.id,
                selectedApp = app,
                currentScreen = Screen.APP_DETAILS
            )
        }
    }

    fun selectLicense(license: LicenseItem?) {
        _uiState.update {
            it.copy(selectedLicense = license)
        }
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    /**
     * lastGeneratedLicenseKey is cleared together with the messages, so the key shown after
     * createLicense goes away the next time messages are cleared.
     */
    fun clearMessages() {
        _uiState.update {
            it.copy(
                errorMessage = null,
                dataErrorMessage = null,
                lastGeneratedLicenseKey = null,
                successMessage = null,
                subscriptionErrorMessage = null
            )
        }
    }

    // Loaders & Manipulators
    fun refreshAllDashboardData() {
        // Starts four independent coroutines in parallel. They share isLoadingData, and each sets
        // it to false in its own completion or error path.
        refreshSubscription()
        loadApps()
        loadLicenses()
        loadUsers()
    }

    fun showForgotPassword(show: Boolean) {
        // Toggling the dialog also clears the last reset message and auth error, so old text does
        // not show when it reopens.
        _uiState.update { it.copy(showForgotPassword = show, passwordResetMessage = null, errorMessage = null) }
    }

    fun requestPasswordReset(email: String) {
        viewModelScope.launch {
            // Sets isLoading, the auth flag, because this runs from the sign-in flow. A successful
            // result goes to passwordResetMessage rather than successMessage.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, passwordResetMessage = null) }
            val result = repository.requestPasswordReset(email)
            result.fold(
                onSuccess = { msg ->
                    _uiState.update { it.copy(isLoading = false, passwordResetMessage = msg) }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = error.message ?: "Failed to reset password")
                    }
                }
            )
        }
    }

    fun createApp(name: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // createAppResult is imported from the repository package and called as an extension
            // on the repository.
            val result = repository.createAppResult(name)
            result.fold(
                onSuccess = { newApp ->
                    _uiState.update {
                        // The ID in the message is id when present, otherwise ownerId, otherwise
                        // the literal text "Generated".
                        it.copy(
                            isLoadingData = false,
                            successMessage = "Application '${newApp.name}' created successfully (ID: ${newApp.id ?: newApp.ownerId ?: "Generated"})"
                        )
                    }
                    loadApps()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun loadApps() {
        viewModelScope.launch {
            // Loading only sets the flag. It does not clear dataErrorMessage, so an earlier error
            // stays visible until it is cleared or overwritten.
            _uiState.update { it.copy(isLoadingData = true) }
            val result = repository.getApps()
            result.fold(
                onSuccess = { apps ->
                    _uiState.update {
                        // The existing selection and filter are kept, and only null values are
                        // filled from the first app. On a first load with apps [A(internalId=null,
                        // id="a1"), B], selectedApp becomes A and userAppFilter becomes "a1".
                        it.copy(
                            isLoadingData = false,
                            apps = apps,
                            selectedApp = it.selectedApp ?: apps.firstOrNull(),
                            userAppFilter = it.userAppFilter ?: apps.firstOrNull()?.let { a -> a.internalId ?: a.id }
                        )
                    }
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun loadLicenses() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true) }
            // Licenses are named from whatever apps are in state at this moment;
            // refreshAllDashboardData starts loadApps and loadLicenses concurrently, so on first
            // load this list may still be empty, and then getLicenses fetches the apps itself.
            val currentApps = _uiState.value.apps
            // An empty list is passed as null rather than as an empty list.
            val result = repository.getLicenses(currentApps.ifEmpty { null })
            result.fold(
                onSuccess = { licenses ->
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            licenses = licenses
                        )
                    }
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun createLicense(applicationId: String, durationDays: Int, type: String = "standard") {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // type defaults to "standard", and durationDays is passed on unchanged.
            val result = repository.createLicenseResult(applicationId, durationDays, type)
            result.fold(
                onSuccess = { license ->
                    val displayKey = license.displayKey
                    _uiState.update {
                        // The created license's displayKey is kept in lastGeneratedLicenseKey as
                        // well as in the message, so the UI can show it until clearMessages runs.
                        it.copy(
                            isLoadingData = false,
                            successMessage = "License created: $displayKey",
                            lastGeneratedLicenseKey = displayKey
                        )
                    }
                    loadLicenses()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun selectUser(user: UserItem?) {
        _uiState.update { it.copy(selectedUser = user) }
    }

    fun setUserStatusFilter(status: String) {
        _uiState.update { it.copy(userStatusFilter = status) }
    }

    fun setUserAppFilter(appId: String?) {
        // The filter is written before loadUsers reads state. Passing null clears the filter, so
        // loadUsers falls back to the first app's internalId or id.
        _uiState.update { it.copy(userAppFilter = appId) }
        loadUsers(appId)
    }

    fun loadUsers(appId: String? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true) }

            // If state has no apps yet, they are fetched here and used only for this load; they
            // are not written back to state. A failed fetch leaves an empty list.
            val currentApps = _uiState.value.apps.ifEmpty { repository.getApps().getOrNull() ?: emptyList() }
            // The app is chosen in this order: the argument, then userAppFilter, then the first
            // app's internalId or id. For example, loadUsers() with filter "i7" loads users for
            // "i7" even when an argument was given earlier.
            val resolvedAppId = appId
                ?: _uiState.value.userAppFilter
                ?: currentApps.firstOrNull()?.let { it.internalId ?: it.id }

            // Licenses are read as a snapshot from state, so a concurrent loadLicenses may not
            // have filled them yet.
            val currentLicenses = _uiState.value.licenses
            // UsersLoader is built again for every call from the apps, the repository, the chosen
            // app id and the licenses in this snapshot.
            val result = UsersLoader(currentApps, repository, resolvedAppId, currentLicenses).load()
            result.fold(
                onSuccess = { users ->
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            users = users
                        )
                    }
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    /**
     * The defaults give a user with HWID protection, plan "default", status "active" and a 30-day
     * expiry. The explicit expiry fields and licenseKey are passed through unchanged.
     */
    fun createUser(
        username: String,
        password: String,
        email: String?,
        applicationId: String,
        discordId: String? = null,
        notes: String? = null,
        hwidProtection: Boolean = true,
        plan: String = "default",
        expiryDays: Int = 30,
        status: String = "active",
        licenseKey: String? = null,
        expiresAt: String? = null,
        expiryTimestamp: Long? = null
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            val request = CreateUserRequest(
                applicationId = applicationId,
                username = username,
                password = password,
                email = email,
                discordId = discordId,
                notes = notes,
                hwidProtection = hwidProtection,
                plan = plan,
                expiryDays = expiryDays,
                licenseKey = licenseKey,
                status = status,
                expiresAt = expiresAt,
                expiryTimestamp = expiryTimestamp
            )
            // createUserResult is imported from the repository package and called as an extension
            // on the repository.
            val result = repository.createUserResult(request)
            result.fold(
                onSuccess = { createdUser ->
                    val keyPart = createdUser.licenseKey?.takeIf { it.isNotBlank() }?.let { " \u2022 License: $it" } ?: ""
                    val expiryPart = createdUser.displayExpiry?.takeIf { it.isNotBlank() }?.let { " \u2022 Expiry: $it" } ?: ""
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            successMessage = "User '${createdUser.username ?: username}' created successfully$keyPart$expiryPart"
                        )
                    }
                    loadUsers(applicationId)
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun banUser(user: UserItem) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // userId and id both carry user.id. The action text and the target status travel
            // together in the one request.
            val request = UpdateUserRequest(
                userId = user.id,
                id = user.id,
                action = "ban",
                status = "banned",
                applicationId = user.applicationId
            )
            val result = repository.updateUser(request)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            successMessage = "User '${user.username}' has been banned on backend"
                        )
                    }
                    loadUsers()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun unbanUser(user: UserItem) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // Mirrors banUser, with action "unban" and status "active".
            val request = UpdateUserRequest(
                userId = user.id,
                id = user.id,
                action = "unban",
                status = "active",
                applicationId = user.applicationId
            )
            val result = repository.updateUser(request)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            successMessage = "User '${user.username}' has been unbanned on backend"
                        )
                    }
                    loadUsers()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun resetHwid(user: UserItem) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // hwid is sent as an empty string alongside the "reset_hwid" action. Status is not
            // included in this request.
            val request = UpdateUserRequest(
                userId = user.id,
                id = user.id,
                action = "reset_hwid",
                hwid = "",
                applicationId = user.applicationId
            )
            val result = repository.updateUser(request)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            successMessage = "HWID has been reset for '${user.username}' on backend"
                        )
                    }
                    loadUsers()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun unbindHwid(user: UserItem) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // Same request shape as resetHwid, with only the action changed to "unbind_hwid".
            val request = UpdateUserRequest(
                userId = user.id,
                id = user.id,
                action = "unbind_hwid",
                hwid = "",
                applicationId = user.applicationId
            )
            val result = repository.updateUser(request)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            successMessage = "HWID unbound for '${user.username}' on backend"
                        )
                    }
                    loadUsers()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun editUser(user: UserItem, newEmail: String?, newStatus: String?) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // newEmail and newStatus are passed as given, including null, under the "edit" action.
            val request = UpdateUserRequest(
                userId = user.id,
                id = user.id,
                action = "edit",
                status = newStatus,
                email = newEmail,
                applicationId = user.applicationId
            )
            val result = repository.updateUser(request)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            isLoadingData = false,
                            successMessage = "User '${user.username}' updated on backend"
                        )
                    }
                    loadUsers()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun deleteUser(user: UserItem) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingData = true, dataErrorMessage = null) }
            // The user is identified by id, falling back to username.
            val result = repository.deleteUser(user.id ?: user.username ?: "", user.applicationId)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        // selectedUser is cleared on success so no detail view keeps pointing at
                        // the deleted user.
                        it.copy(
                            selectedUser = null,
                            isLoadingData = false,
                            successMessage = "User '${user.username}' deleted on backend"
                        )
                    }
                    loadUsers()
                },
                onFailure = { error ->
                    handleDataError(error)
                }
            )
        }
    }

    fun loadSessions() {
        viewModelScope.launch {
            // premiumMessage is reset first, so a premium notice from an earlier attempt does not
            // stay once access is granted.
            _uiState.update { it.copy(isLoadingData = true, premiumMessage = null) }
            val result = repository.getSessions()
            result.fold(
                onSuccess = { sessions ->
                    _uiState.update { it.copy(isLoadingData = false, sessions = sessions) }
                },
                onFailure = { error ->
                    // Sessions are premium; show specific premium message if denied
                    if (error is PremiumRequiredException) {
                        // A premium denial ends loading and shows its own message. It is not
                        // routed through handleDataError, so dataErrorMessage stays unchanged.
                        _uiState.update { it.copy(isLoadingData = false, premiumMessage = error.message) }
                    } else {
                        handleDataError(error)
                    }
                }
            )
        }
    }

    fun loadFiles() {
        viewModelScope.launch {
            // Follows the same pattern as loadSessions: premiumMessage is reset at the start, and
            // PremiumRequiredException is kept apart from other errors.
            _uiState.update { it.copy(isLoadingData = true, premiumMessage = null) }
            val result = repository.getFiles()
            result.fold(
                onSuccess = { files ->
                    _uiState.update { it.copy(isLoadingData = false, files = files) }
                },
                onFailure = { error ->
                    if (error is PremiumRequiredException) {
                        _uiState.update { it.copy(isLoadingData = false, premiumMessage = error.message) }
                    } else {
                        handleDataError(error)
                    }
                }
            )
        }
    }

    fun loadVariables() {
        viewModelScope.launch {
            // Follows the same pattern as loadSessions for variables, storing them in the
            // variables field on success.
            _uiState.update { it.copy(isLoadingData = true, premiumMessage = null) }
            val result = repository.getVariables()
            result.fold(
                onSuccess = { vars ->
                    _uiState.update { it.copy(isLoadingData = false, variables = vars) }
                },
                onFailure = { error ->
                    if (error is PremiumRequiredException) {
                        _uiState.update { it.copy(isLoadingData = false, premiumMessage = error.message) }
                    } else {
                        handleDataError(error)
                    }
                }
            )
        }
    }

    /**
     * Only an UnauthorizedException signs the user out; any other error is
     * shown as a data error and keeps the session.
     */
    private fun handleDataError(error: Throwable) {
        // Clears the user and marks the session logged out using the auth errorMessage field.
        // Because isLoggedIn is false, the login flow shows the expiry notice.
        if (error is UnauthorizedException) {
            _uiState.update {
                it.copy(
                    isLoggedIn = false,
                    errorMessage = "Session expired. Please sign in again.",
                    currentUser = null,
                    isLoadingData = false
                )
            }
        } else {
            _uiState.update {
                // When the error has no message, the fixed text "Failed to load data" is shown.
                it.copy(isLoadingData = false, dataErrorMessage = error.message ?: "Failed to load data")
            }
        }
    }
}
