/*
 * Checks that the token survives a new SecureTokenStore instance, is trimmed, is not written in
 * plain text, and can be cleared.
 */
package com.norvazo.attendancewidget.data

import android.content.Context
import com.norvazo.attendancewidget.eventually
import com.norvazo.attendancewidget.resetApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureTokenStoreTest {
    private val context: Context = resetApp()

    @Test
    fun keepsTheTokenEncryptedAndClearsIt() {
        SecureTokenStore(context).saveToken("  secret-token-42 ")
        val second = SecureTokenStore(context)
        // A fresh instance reads it back trimmed.
        assertEquals("secret-token-42", second.getToken())
        assertTrue(second.hasToken())
        val file = File(context.dataDir, "shared_prefs/attendance_secure.xml")
        // The file is written asynchronously, so its existence is polled; neither the key name nor
        // the token may appear in it.
        eventually { assertTrue(file.exists() && file.readText().contains("access_token").not()) }
        assertFalse(file.readText().contains("secret-token-42"))

        second.clearToken()
        assertEquals("", SecureTokenStore(context).getToken())
        // A blank token is saved as no token.
        SecureTokenStore(context).saveToken("   ")
        assertFalse(SecureTokenStore(context).hasToken())
    }
}
