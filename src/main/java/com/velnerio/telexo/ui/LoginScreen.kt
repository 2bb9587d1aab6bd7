/*
 * Renders a two-step sign-in form whose state lives entirely in remembered Compose values. Email
 * and password go to NebuloAuth.login, and the returned step goes to completed. That step either
 * stores a pending TOTP token with its keys, which switches the form to the code step, or passes
 * the token and encryption key to SessionStore. The code step sends the six digits and the pending
 * pair to validateTotp, which feeds the same completed. busy locks the buttons while a request
 * runs, and failures become text through readableError.
 */
package com.velnerio.telexo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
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
import com.velnerio.telexo.ui.theme.NebRed
import com.velnerio.telexo.ui.theme.NebTeal
import com.velnerio.telexo.ui.theme.NebTextSecondary

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Écran de connexion aux comptes Nebulo (login + TOTP éventuel). Deux étapes
 * réalisées dans le même composable : e-mail/mot de passe, puis code TOTP si le
 * serveur l'exige.
 */
@Composable
fun LoginScreen(onCreateAccount: () -> Unit = {}) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var totp by remember { mutableStateOf("") }
    // Stays null until the server asks for a code; then first holds the TOTP token and second the
    // pending keys. Its nullness alone decides which step the form shows.
    var pendingTotp by remember { mutableStateOf<Pair<String, NebuloAuth.PendingKeys>?>(null) }
    // True while a request coroutine runs; it disables both submit buttons and swaps their label
    // for a spinner.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are tied to this composable and are cancelled when it leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // Both submit paths send their result here. A Totp step clears busy so the code can be typed.
    // A Done step only calls SessionStore.login, so busy stays true and the button stays locked.
    fun completed(step: NebuloAuth.Step) {
        when (step) {
            is NebuloAuth.Step.Totp -> { pendingTotp = step.totpToken to step.pending; busy = false }
            is NebuloAuth.Step.Done -> SessionStore.login(step.token, step.encKeyB64)
        }
    }

    // Clears the previous error before launching. Any exception from the login call is turned into
    // display text and unlocks the button again.
    fun submit() {
        busy = true; error = null
        scope.launch {
            try { completed(NebuloAuth.login(email, password)) }
            catch (e: Exception) { error = readableError(e); busy = false }
        }
    }

    fun submitTotp() {
        // Returns early without a pending token, so busy and error are left untouched.
        val pending = pendingTotp ?: return
        busy = true; error = null
        scope.launch {
            try { completed(NebuloAuth.validateTotp(pending.first, totp, pending.second)) }
            catch (e: Exception) { error = readableError(e); busy = false }
        }
    }

    // imePadding keeps the fields above the soft keyboard, and verticalScroll lets the content
    // scroll when space runs short.
    Column(
        Modifier.fillMaxSize().background(NebBlack).verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(96.dp))
        Box(
            Modifier.size(64.dp).background(Brush.linearGradient(listOf(NebBlue, NebTeal)), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("T", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Color.White) }
        Spacer(Modifier.height(14.dp))
        Text("Telexo", fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Connexion avec votre compte Nebulo.", color = NebTextSecondary, fontSize = 15.sp)
        Spacer(Modifier.height(36.dp))

        // The first step shows while no TOTP token is pending; a Totp result swaps in the code
        // step on the next recomposition.
        if (pendingTotp == null) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                NebuloTextField(email, { email = it }, "E-mail", Modifier.testTag("login-email"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                NebuloTextField(password, { password = it }, "Mot de passe", Modifier.testTag("login-password"), isSecret = true)
                // Enabled only when idle and both fields hold non-blank text; an email of only
                // spaces keeps it disabled.
                Button(onClick = ::submit, modifier = Modifier.fillMaxWidth().height(50.dp).testTag("login-submit"), enabled = !busy && email.isNotBlank() && password.isNotBlank()) {
                    if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    else Text("Se connecter", fontSize = 16.sp)
                }
            }
        } else {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Text("Saisissez le code de votre application d'authentification.", color = NebTextSecondary, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                // Non-digits are dropped before the length cap, so pasting "12a34567" keeps the
                // digits "1234567" and then stores "123456".
                NebuloTextField(totp, { totp = it.filter(Char::isDigit).take(6) }, "Code à 6 chiffres", Modifier.testTag("login-totp"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // Enabled only when idle and the code is exactly six digits long.
                Button(onClick = ::submitTotp, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !busy && totp.length == 6) {
                    if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    else Text("Valider", fontSize = 16.sp)
                }
                // Returns to the first step by dropping the pending token and keys and clearing
                // the code, while email, password and any shown error remain.
                TextButton(onClick = { pendingTotp = null; totp = "" }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Retour") }
            }
        }

        // One error line serves both steps; each new submit clears it before its request starts.
        error?.let {
            Spacer(Modifier.height(18.dp))
            Text(it, color = NebRed, fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(18.dp))
        TextButton(onClick = onCreateAccount, modifier = Modifier.testTag("login-register")) {
            Text("Pas encore de compte ? Créer un compte Nebulo")
        }
        Spacer(Modifier.height(10.dp))
        Text("Vos données chiffrées (Drive, Pass) sont déchiffrées sur l'appareil uniquement.", color = NebTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Branches are tried in order. LoginException and unknown exceptions show their own message, or a
 * generic failure text when the message is null. An IOException always shows a fixed network
 * message, whatever its own message says.
 */
private fun readableError(e: Exception): String = when (e) {
    is LoginException -> e.message ?: "Échec de la connexion"
    is IOException -> "Impossible de joindre my.nebulo.tools — vérifiez votre connexion."
    else -> e.message ?: "Échec de la connexion"
}
