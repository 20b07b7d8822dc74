/*
 * Lists the app's navigable screens, each with a display title and a category string; only "Main"
 * and "Premium" are used.
 */
package com.example.ui.viewmodel

/**
 * Declaration order sets each constant's ordinal and the order of values(), so reordering changes
 * both.
 */
enum class Screen(val title: String, val category: String) {
    DASHBOARD("Dashboard", "Main"),
    OVERVIEW("Overview", "Main"),
    APPLICATIONS("Applications", "Main"),
    APP_DETAILS("App Details", "Main"),
    LICENSES("Licenses", "Main"),
    USERS("Users", "Main"),
    PERSONAL_API("Personal API", "Main"),
    MY_APPS("My Apps", "Main"),
    SDK("SDK", "Main"),
    SUBSCRIPTION("Subscription", "Main"),
    SETTINGS("Settings", "Main"),
    SUPPORT("Support", "Main"),
    /**
     * From here to the end, every screen is in the "Premium" category.
     */
    SESSIONS("Sessions", "Premium"),
    WEBHOOKS("Webhooks", "Premium"),
    FILES("Files", "Premium"),
    VARIABLES("Variables", "Premium"),
    RULES("Rules", "Premium"),
    EVENT_LOGS("Event Logs", "Premium"),
    API_DOCS("API Explorer", "Premium")
}
