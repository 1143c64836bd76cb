/*
 * Keeps a single access token in encrypted SharedPreferences under one fixed key, with save, read,
 * presence check and removal.
 */
package com.norvazo.attendancewidget.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureTokenStore(context: Context) {
    private val appContext = context.applicationContext

    private val masterKey: MasterKey = MasterKey.Builder(appContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names use deterministic AES256_SIV so the same name always encrypts the same way and
     * lookups work, while values use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        appContext,
        "attendance_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * A missing token reads as an empty string, never null.
     */
    fun getToken(): String = prefs.getString(KEY_TOKEN, "").orEmpty()

    fun hasToken(): Boolean = getToken().isNotBlank()

    /**
     * The token is trimmed before storing, and apply writes asynchronously, so the call returns
     * before the disk write ends.
     */
    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token.trim()).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    companion object {
        private const val KEY_TOKEN = "access_token"
    }
}
