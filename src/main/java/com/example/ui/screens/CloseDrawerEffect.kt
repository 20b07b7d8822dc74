/*
 * Suspends while the given drawer animates shut, so call from a coroutine.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState

suspend fun closeDrawerEffect(drawerState: DrawerState) {
    drawerState.close()
}
