/*
 * Checks SessionStore's token expiry rule directly and drives login and registration through the
 * UI against the test backend. Tokens for the expiry checks are built locally and never signed,
 * since only their payload is read. Fields are found by test tag and scrolled into view before
 * each action. Each flow ends by checking that SessionStore.encKey equals the key the server
 * issued or the one the screen displayed.
 */
package com.velnerio.telexo

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.stubs.StandInCrypto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class AuthTest : AppTest() {
    /**
     * Each part is base64url-encoded without padding; the signature part is literal text, so only
     * the payload decides the result.
     */
    private fun jwt(payload: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"HS256"}""", payload, "sig").joinToString(".") { enc.encodeToString(it.toByteArray()) }
    }

    /**
     * exp is in seconds: now in milliseconds divided by 1000, plus the offset.
     */
    private fun jwtExpiringIn(seconds: Long) =
        jwt("""{"sub":"u1","email":"x@nebulo.example","exp":${System.currentTimeMillis() / 1000 + seconds}}""")

    private fun tap(tag: String) = waitTag(tag).performScrollTo().performClick()
    /**
     * Clearing first makes a second type on the same field replace its text instead of appending.
     */
    private fun type(tag: String, text: String) = waitTag(tag).performScrollTo().run { performTextClearance(); performTextInput(text) }

    private fun login(email: String, password: String) {
        type("login-email", email)
        type("login-password", password)
        tap("login-submit")
    }

    /** Closes the app, forgets the session and starts it again. */
    private fun relaunchLoggedOut() {
        scenario?.close()
        SessionStore.logout()
        launch()
    }

    /**
     * 30 seconds ahead already counts as expired while 120 does not, so the margin lies between
     * them; a missing exp or a token that is not a JWT also counts as expired.
     */
    @Test fun expiryRule() {
        assertTrue(SessionStore.isExpired(jwtExpiringIn(30)))
        assertFalse(SessionStore.isExpired(jwtExpiringIn(120)))
        assertTrue(SessionStore.isExpired(jwt("""{"sub":"u1"}""")))
        assertTrue(SessionStore.isExpired("pas-un-jwt"))
    }

    @Test fun startOpensAppOnlyWithValidSession() {
        SessionStore.init(context)
        // A saved session that is already inside the expiry margin must lead to the login screen.
        SessionStore.login(jwtExpiringIn(30), "clé")
        launch()
        waitTag("login-email")
        scenario?.close()
        launchAs(seed("ana"))
        waitTag("nav-home")
        waitText("Accueil")
    }

    @Test fun loginWithPasswordAndTotp() {
        val ana = seed("ana")
        val secret = "JBFHX9CSUMMI2IFV"
        val bob = seed("bob", totp = secret)
        launch()
        login(ana.email, "mauvais-passe")
        waitText("Identifiants incorrects.")
        login(ana.email, ana.password)
        waitTag("nav-home")
        assertEquals(ana.key, SessionStore.encKey)

        relaunchLoggedOut()
        login(bob.email, bob.password)
        val now = System.currentTimeMillis() / 1000
        // Codes for five 30-second steps around now are treated as valid.
        val valid = (-2..2).map { StandInCrypto.totp(secret, now + it * 30) }
        // Six candidates from 000000 to 000005 against at most five valid codes, so at least one
        // is always invalid and first never throws.
        type("login-totp", (0..5).map { "%06d".format(it) }.first { it !in valid })
        waitText("Valider").performScrollTo().performClick()
        waitText("Code de vérification incorrect.")
        type("login-totp", StandInCrypto.totp(secret))
        waitText("Valider").performScrollTo().performClick()
        waitTag("nav-home")
        assertEquals(bob.key, SessionStore.encKey)
    }

    @Test fun registerVerifyResendThenLogInAgainWithSameKey() {
        val taken = seed("ana")
        val email = "neo@nebulo.example"
        val password = "mot-de-passe-9"
        launch()
        tap("login-register")
        type("register-name", "Néo")
        type("register-email", taken.email)
        type("register-password", "court")
        type("register-password2", "autre")
        tap("register-cgu")
        tap("register-submit")
        waitText("Les mots de passe ne correspondent pas")
        type("register-password2", "court")
        tap("register-submit")
        waitText("8 caractères minimum")
        type("register-password", password)
        type("register-password2", password)
        tap("register-submit")
        waitText("Un compte existe déjà avec cette adresse e-mail.")
        type("register-email", email)
        tap("register-submit")
        waitText("Vérifiez votre e-mail")
        // Failed attempts sent nothing: the outbox holds exactly one mail, for the new address.
        assertEquals(listOf(email), server.outbox.map { it.first })

        waitText("Renvoyer le code").performScrollTo().performClick()
        waitText("Nouveau code envoyé.")
        // Resending adds a second mail, and only the last code is used.
        assertEquals(2, server.outbox.size)
        type("register-code", server.outbox.last().second)
        tap("register-verify")
        // The recovery key is shown split by dashes; with the dashes removed it must equal the
        // stored encryption key.
        val shown = waitTag("register-recovery-key").fetchSemanticsNode().config[SemanticsProperties.Text]
            .joinToString("") { it.text }.replace("-", "")
        // rule.onNode needs exactly one match, so this screen must hold a single toggleable node.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        tap("register-finish")
        waitTag("nav-home")
        assertEquals(shown, SessionStore.encKey)

        relaunchLoggedOut()
        login(email, password)
        waitTag("nav-home")
        // Logging in again must return the same key as registration, not a new one.
        assertEquals(shown, SessionStore.encKey)
    }
}
