/*
 * Runs a three-step sign-up in Compose: a form collects name, e-mail and password, a six-digit
 * code confirms the e-mail, and a last step shows the encryption key before the session starts.
 * All state lives in remembered variables of RegisterScreen. `step` picks which branch of the
 * `when` is drawn, and `pending`, the result of NebuloAuth.register, carries the token and key
 * into the later steps. Network calls run in a coroutine and set `busy` while in flight, so
 * buttons disable and show the spinner. Errors from any step pass through `readable` and appear
 * below the current step, next to any `info` notice.
 */
package com.velnerio.telexo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.telexo.auth.LoginException
import com.velnerio.telexo.auth.NebuloAuth
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.ui.components.NebuloTextField
import com.velnerio.telexo.ui.theme.NebBlack
import com.velnerio.telexo.ui.theme.NebBlue
import com.velnerio.telexo.ui.theme.NebGray1
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTextSecondary
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * `onBack` is called only from the form step: by a back press there or by the "already have an
 * account" button. Finishing the flow calls SessionStore.login instead.
 */
@Composable
fun RegisterScreen(onBack: () -> Unit) {
    // `step` only moves forward. It goes FORM to VERIFY after register succeeds and VERIFY to
    // RECOVERY after verifyEmail succeeds; nothing sets it back.
    var step by remember { mutableStateOf(RegisterStep.FORM) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var cguAccepted by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var keySaved by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // `pending` stays null until register returns. The VERIFY and RECOVERY actions read the token
    // and key from it and do nothing while it is null.
    var pending by remember { mutableStateOf<NebuloAuth.Step.Done?>(null) }
    // This scope is cancelled when RegisterScreen leaves the composition, which also cancels any
    // register, verify or resend call still running.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Back is always intercepted; it only leaves the screen from the form step.
    BackHandler(enabled = true) {
        // Because the handler is always enabled, a back press during VERIFY or RECOVERY is
        // consumed and nothing happens, so the user stays with the pending token and key.
        if (step == RegisterStep.FORM) onBack()
    }

    // The column scrolls so the fields and buttons stay reachable when imePadding shrinks the
    // space left by the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NebBlack)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(72.dp))
        Text(
            when (step) {
                RegisterStep.FORM -> "Créer un compte"
                RegisterStep.VERIFY -> "Vérifiez votre e-mail"
                RegisterStep.RECOVERY -> "Clé de récupération"
            },
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            when (step) {
                RegisterStep.FORM -> "Un compte, tous vos outils."
                RegisterStep.VERIFY -> "Un code à 6 chiffres a été envoyé à ${email.trim()}"
                RegisterStep.RECOVERY -> "Sans cette clé, vos données chiffrées seront irrécupérables si vous perdez votre mot de passe."
            },
            color = NebTextSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(30.dp))

        // Only the branch for the current step is composed. Fields from earlier steps disappear,
        // but their remembered values stay in the variables above.
        when (step) {
            RegisterStep.FORM -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                NebuloTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = "Nom",
                    modifier = Modifier.testTag("register-name"),
                )
                NebuloTextField(
                    value = email,
                    onValueChange = { email = it },
                    placeholder = "E-mail",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.testTag("register-email"),
                )
                NebuloTextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = "Mot de passe (8 caractères min.)",
                    isSecret = true,
                    modifier = Modifier.testTag("register-password"),
                )
                NebuloTextField(
                    value = password2,
                    onValueChange = { password2 = it },
                    placeholder = "Confirmez le mot de passe",
                    isSecret = true,
                    modifier = Modifier.testTag("register-password2"),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = cguAccepted,
                        onCheckedChange = { cguAccepted = it },
                        modifier = Modifier.testTag("register-cgu"),
                    )
                    Column {
                        Text(
                            "J'accepte les CGU et la politique de confidentialité",
                            color = NebTextSecondary,
                            fontSize = 13.sp,
                        )
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                "CGU",
                                color = NebBlue,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .padding(end = 12.dp)
                                    .clickableText(context, "https://orbita.example/cgu"),
                            )
                            Text(
                                "Confidentialité",
                                color = NebBlue,
                                fontSize = 13.sp,
                                modifier = Modifier.clickableText(
                                    context,
                                    "https://orbita.example/mentions-legales",
                                ),
                            )
                        }
                    }
                }
                // This check only requires non-blank fields. The match and length rules are
                // checked on click so they can show a message. For example, "abc" typed twice
                // enables the button, and the click then shows the eight-character error.
                val canSubmit = !busy && cguAccepted && name.isNotBlank() &&
                    email.isNotBlank() && password.isNotBlank() && password2.isNotBlank()
                // The error is cleared first so a message from an earlier attempt does not linger.
                // The mismatch check runs before the length check, so "abc" and "abd" report the
                // mismatch, not the length.
                Button(
                    onClick = {
                        error = null
                        if (password != password2) {
                            error = "Les mots de passe ne correspondent pas"
                            return@Button
                        }
                        if (password.length < 8) {
                            error = "8 caractères minimum"
                            return@Button
                        }
                        busy = true
                        scope.launch {
                            try {
                                // The result is stored before `step` changes, so the VERIFY branch
                                // already has the token when it is first drawn.
                                pending = NebuloAuth.register(name, email, password)
                                step = RegisterStep.VERIFY
                            } catch (e: Exception) {
                                // On any failure `step` stays FORM, so the filled fields remain
                                // for another try.
                                error = e.readable()
                            } finally {
                                // `busy` is reset in `finally`, so the button comes back after
                                // both success and failure.
                                busy = false
                            }
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier.fillMaxWidth().height(50.dp).testTag("register-submit"),
                ) {
                    if (busy) {
                        Spinner()
                    } else {
                        Text("Créer mon compte", fontSize = 16.sp)
                    }
                }
                TextButton(
                    onClick = onBack,
                    enabled = !busy,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text("Déjà un compte ? Se connecter", fontSize = 14.sp)
                }
            }

            RegisterStep.VERIFY -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                NebuloTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    placeholder = "Code à 6 chiffres",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.testTag("register-code"),
                )
                // Both messages are cleared before the call, so a stale "new code sent" notice
                // does not sit next to a verification error.
                Button(
                    onClick = {
                        val p = pending ?: return@Button
                        busy = true
                        error = null
                        info = null
                        scope.launch {
                            try {
                                // If this fails, the step stays VERIFY with the typed code kept,
                                // so the user can correct it or ask for a new one.
                                NebuloAuth.verifyEmail(p.token, code)
                                step = RegisterStep.RECOVERY
                            } catch (e: Exception) {
                                error = e.readable()
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && code.length == 6,
                    modifier = Modifier.fillMaxWidth().height(50.dp).testTag("register-verify"),
                ) {
                    if (busy) {
                        Spinner()
                    } else {
                        Text("Vérifier", fontSize = 16.sp)
                    }
                }
                // Resend reuses the same token and reports success through `info`, not `error`. It
                // is disabled while a verification is running.
                TextButton(
                    onClick = {
                        val p = pending ?: return@TextButton
                        error = null
                        info = null
                        scope.launch {
                            // A failure here leaves `step` unchanged; only the message is shown.
                            try {
                                NebuloAuth.resendVerification(p.token)
                                info = "Nouveau code envoyé."
                            } catch (e: Exception) {
                                error = e.readable()
                            }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text("Renvoyer le code", fontSize = 14.sp)
                }
            }

            RegisterStep.RECOVERY -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val encKeyB64 = pending?.encKeyB64 ?: ""
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(NebGray1, RoundedCornerShape(12.dp))
                        .padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The key is shown in groups of four characters joined by hyphens to make it
                    // easier to read. An eight-character key "ABCDEFGH" appears as "ABCD-EFGH",
                    // and the last group can be shorter than four.
                    Text(
                        text = encKeyB64.chunked(4).joinToString("-"),
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.testTag("register-recovery-key"),
                    )
                }
                // The clipboard gets the raw key without the display hyphens, so a pasted copy
                // matches what register returned.
                TextButton(
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("Clé de récupération Orbita", encKeyB64))
                        info = "Clé copiée."
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text("Copier la clé", fontSize = 14.sp)
                }
                // This checkbox is only local state and is not sent anywhere; it gates the
                // Continue button below.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = keySaved,
                        onCheckedChange = { keySaved = it },
                    )
                    Text(
                        "J'ai enregistré ma clé de récupération en lieu sûr",
                        color = NebTextSecondary,
                        fontSize = 13.sp,
                    )
                }
                // Continue stays disabled until the key is marked as saved. It passes the same
                // token and key that register returned to SessionStore.login, which starts the
                // session.
                Button(
                    onClick = { pending?.let { SessionStore.login(it.token, it.encKeyB64) } },
                    enabled = keySaved,
                    modifier = Modifier.fillMaxWidth().height(50.dp).testTag("register-finish"),
                ) {
                    Text("Continuer", fontSize = 16.sp)
                }
            }
        }

        // Error and info notices can both be visible, with the error drawn first. Each one stays
        // until the next action clears it.
        error?.let {
            Spacer(Modifier.height(18.dp))
            Text(it, color = NebRed, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        info?.let {
            Spacer(Modifier.height(18.dp))
            Text(it, color = NebTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Votre mot de passe et votre clé de chiffrement ne quittent jamais l'appareil.",
            color = NebTextSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * This is a small progress ring in the button's content colour, sized to sit inside a 50dp button
 * in place of its label while a request runs.
 */
@Composable
private fun Spinner() {
    CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        strokeWidth = 2.dp,
    )
}

// Opens the given URL in a browser when tapped.
private fun Modifier.clickableText(context: Context, url: String): Modifier =
    clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

/**
 * Exceptions are mapped to user-facing text. A LoginException or any other exception shows its own
 * message, or a generic account-creation error if it has none. An IOException always shows a fixed
 * connectivity message, whatever its own message says. The `when` takes the first matching branch,
 * so LoginException is tested before IOException.
 */
private fun Exception.readable(): String = when (this) {
    is LoginException -> message ?: "Erreur lors de la création du compte"
    is IOException -> "Impossible de joindre my.orbita.example — vérifiez votre connexion."
    else -> message ?: "Erreur lors de la création du compte"
}
