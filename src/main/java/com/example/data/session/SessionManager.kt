package com.example.data.session

import android.content.Context
import com.example.data.model.User
import com.example.data.model.UserJsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the signed-in session in SharedPreferences: the ax9_session token and the last known user,
 * so both survive an app restart. The cookie jar holds the backend's cookies while the app runs.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val userAdapter = UserJsonAdapter(Moshi.Builder().build())
    private val storedCookies = mutableListOf<Cookie>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // OkHttp may call the jar from several request threads, so every read and write locks
            // storedCookies.
            synchronized(storedCookies) {
                // A cookie replaces the stored one with the same name, domain and path; an
                // expired one, as sent on sign-out, only removes it.
                cookies.forEach { cookie ->
                    storedCookies.removeAll {
                        it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
                    }
                    if (cookie.expiresAt > System.currentTimeMillis()) storedCookies.add(cookie)
                }
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(storedCookies) {
            // Nothing prunes a cookie once it expires in memory, so expiry is checked again on
            // every load.
            storedCookies.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
        }
    }

    /**
     * A blank stored token counts as no session.
     */
    fun hasSession(): Boolean = !getSessionToken().isNullOrBlank()

    fun getSessionToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveSessionToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /** The stored user, or null when none is stored or it no longer parses. */
    fun getCachedUser(): User? {
        val json = prefs.getString(KEY_USER, null) ?: return null
        return try {
            userAdapter.fromJson(json)
        } catch (e: Exception) {
            null
        }
    }

    fun saveUser(user: User) {
        prefs.edit().putString(KEY_USER, userAdapter.toJson(user)).apply()
    }

    fun clearSession() {
        // apply() writes to disk in the background, but later reads in this process already see
        // the removal.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
        // Cookies go too, so no cookie from the old session is sent with the next request.
        synchronized(storedCookies) { storedCookies.clear() }
    }

    fun getCookieJar(): CookieJar = cookieJar

    companion object {
        private const val PREFS_NAME = "session"
        private const val KEY_TOKEN = "ax9_session"
        private const val KEY_USER = "cached_user"
    }
}
