/*
 * Drives the app-lock setting end to end under Robolectric. Leaving and reopening the app locks
 * the session only after the shadow keyguard reports a secure device. A cancelled biometric prompt
 * leaves the locked screen up with a retry button, and a successful one returns home. A manual
 * lock survives closing and relaunching until the user picks sign-in again, which drops the stored
 * token.
 */
package com.velnerio.telexo

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.ui.AppLock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

class LockTest : AppTest() {
    /**
     * Taking the activity down to CREATED and back to RESUMED stands for leaving and reopening the
     * app.
     */
    private fun stopAndRestart() {
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Polls for up to 15 s because the prompt is shown asynchronously after the locked screen
     * appears.
     */
    private fun waitPrompt() = rule.waitUntil(15_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }

    @Test fun lockOnStopUnlockAndGiveUp() {
        launchAs(seed("ana"))
        openSettings()
        waitTag("settings-lock-switch").performClick()
        stopAndRestart()
        waitTag("home-refresh")
        // With the keyguard still insecure, switching the lock on does not lock the session on
        // restart.
        assertFalse(AppLock.locked.value)

        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        stopAndRestart()
        waitText("Session verrouillée")
        waitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Annulé")
        waitText("Déverrouillage impossible", substring = true)
        // Clears the cancelled prompt so that the next waitPrompt only succeeds once the retry has
        // raised a new one.
        ShadowBiometricPrompt.reset()
        waitTag("unlock-attempt").performClick()
        waitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitTag("nav-home")

        openSettings()
        waitTag("settings-lock-now").performClick()
        waitText("Session verrouillée")
        scenario!!.close()
        // Clearing the in-memory flag before relaunching shows that the locked screen returns from
        // state kept beyond AppLock.locked.
        AppLock.unlock()
        launch()
        waitText("Session verrouillée")
        waitTag("unlock-relogin").performClick()
        waitTag("login-email")
        assertNull(SessionStore.token)
    }
}
