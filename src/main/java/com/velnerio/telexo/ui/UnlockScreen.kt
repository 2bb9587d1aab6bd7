/*
 * Shows a lock screen that asks the system to confirm the user's identity and, on success, calls
 * AppLock.unlock() and then the caller's onUnlocked callback. One attempt starts automatically on
 * first composition, and more can start from the button. The attempting flag blocks overlapping
 * prompts and drives the spinner, while failed shows the fallback message. If the context unwraps
 * to a FragmentActivity, BiometricPrompt is used; otherwise the keyguard's confirm-credential
 * intent goes through an activity-result launcher. A text link lets the user unlock AppLock and
 * log out through SessionStore instead.
 */
package com.velnerio.telexo.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebTextSecondary

/**
 * Session lock screen. Unlocking goes through a biometric / device-credential prompt, which
 * must succeed before [AppLock] is unlocked and [onUnlocked] is called.
 *
 * A small plain link lets the person give up unlocking and log out instead.
 */
@Composable
fun UnlockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    // attempting stays true from the moment a prompt is requested until a success or error result
    // arrives; failed is set only by a failed result and is cleared at the start of each attempt.
    var attempting by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // remember has no keys, so the label is computed once while the screen stays composed. It
    // changes only the wording; the prompt itself allows both biometrics and device credential.
    val biometryLabel = remember {
        val bm = BiometricManager.from(context)
        if (bm.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK,
            ) == BiometricManager.BIOMETRIC_SUCCESS
        ) "la biométrie" else "le code de l'appareil"
    }

    // The immediate-success path, the BiometricPrompt callback and the keyguard result all share
    // this, so every success clears both flags, then unlocks AppLock before notifying the caller.
    fun succeed() {
        attempting = false
        failed = false
        AppLock.unlock()
        onUnlocked()
    }

    // Used when no FragmentActivity hosts this screen: falls back to the system
    // device-credential confirmation screen.
    val keyguardLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) succeed() else {
            // Any result other than RESULT_OK, including the user backing out, counts as a failure
            // and re-enables the button.
            attempting = false; failed = true
        }
    }

    fun attempt() {
        // Disabling the button is not enough, because attempt() is also called from the launched
        // effect; this guard keeps a second prompt from opening over one already showing.
        if (attempting) return
        attempting = true
        failed = false
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguard.isDeviceSecure) { succeed(); return } // no lock set: nothing to gate
        // A null here selects the keyguard-intent branch below instead of BiometricPrompt.
        val activity = context.findFragmentActivity()
        if (activity != null) {
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    // State changes only on success or error; a rejected but retryable match is
                    // not overridden, so the prompt stays open and the button stays disabled
                    // meanwhile.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = succeed()
                    // Cancelling or dismissing the prompt also arrives here, leaving the screen
                    // idle with the failure text shown.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        attempting = false
                        failed = true
                    }
                },
            )
            // Because DEVICE_CREDENTIAL is allowed alongside BIOMETRIC_WEAK, the builder sets no
            // negative button; the prompt offers PIN, pattern or password as its own fallback.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Session verrouillée")
                    .setSubtitle("Déverrouillez avec $biometryLabel pour retrouver vos outils.")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                    .build(),
            )
        } else {
            val intent = keyguard.createConfirmDeviceCredentialIntent(
                "Session verrouillée",
                "Déverrouillez avec $biometryLabel pour retrouver vos outils.",
            )
            // A null intent is treated as a failed attempt, not as a success, so the lock is never
            // lifted without a confirmed credential or an insecure device.
            if (intent != null) keyguardLauncher.launch(intent) else { attempting = false; failed = true }
        }
    }

    // Show the prompt once as soon as the lock screen appears.
    LaunchedEffect(Unit) { attempt() }

    Column(
        modifier = Modifier.fillMaxSize().background(NebBlack).padding(horizontal = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This weighted spacer and the one at the end share the free space equally, centring the
        // content vertically although the Column is arranged to Top.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Filled.Fingerprint, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(24.dp))
        Text("Session verrouillée", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text(
            "Déverrouillez avec $biometryLabel pour retrouver vos outils.",
            color = NebTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { attempt() },
            enabled = !attempting,
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("unlock-attempt"),
        ) {
            // While a prompt is open the label is swapped for a spinner sized to fit the 50 dp
            // button.
            if (attempting) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            else Text("Déverrouiller", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        // Shown only after a failed attempt; the text points the user to the relogin link below.
        if (failed) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Déverrouillage impossible. Vous pouvez vous reconnecter avec votre mot de passe.",
                color = NebTextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Escape hatch: clears the lock and logs out, back to the login screen.
        TextButton(onClick = { AppLock.unlock(); SessionStore.logout() }, modifier = Modifier.testTag("unlock-relogin")) {
            Text("Je n'ai plus accès à cet appareil", color = NebTextSecondary, fontSize = 13.sp)
        }
        Spacer(Modifier.weight(1f))
    }
}

/** Unwraps nested [ContextWrapper]s down to the hosting [FragmentActivity], if any. */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        // The FragmentActivity check must come before unwrapping, since an Activity is itself a
        // ContextWrapper. The loop ends at the first context that is not a wrapper and returns
        // null.
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
