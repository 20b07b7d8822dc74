/*
 * Suspends while the given drawer animates open, so call from a coroutine.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState

suspend fun openDrawerEffect(drawerState: DrawerState) {
    drawerState.open()
}
