/*
 * Base for Robolectric UI tests that start MainActivity against a fresh in-process backend for
 * each test. Before each test it installs a fake keystore, publishes the backend origin as a
 * system property, unlocks AppLock and clears any pending push route; after it, it closes the
 * activity, then the server. Helpers must run in order: seed creates a user on the server, signIn
 * stores a session the way the app does, and launch starts the activity, after which the wait
 * helpers poll the semantics tree.
 */
package com.velnerio.telexo

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velnerio.telexo.auth.NebuloAuth
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.push.PushRouter
import com.velnerio.telexo.stubs.FakeAndroidKeyStore
import com.velnerio.telexo.stubs.TelexoStandIn
import com.velnerio.telexo.ui.AppLock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base of the tests that run the app from MainActivity against the stand-in backend (stubs/). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule, because content comes from the launched activity rather than from setContent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: TelexoStandIn
    /**
     * Nullable so stopBackend also works for tests that never launch.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A seeded user with one @chat.example address. */
    class Seed(val email: String, val password: String, val key: String, val address: String, val accountId: String)

    @Before fun startBackend() {
        server = TelexoStandIn()
        FakeAndroidKeyStore.install()
        // Cleared in stopBackend so one test's server origin never reaches the next.
        System.setProperty("telexo.backend", server.origin)
        AppLock.unlock()
        // PushRouter state outlives a single test, so a route left over from a previous test would
        // otherwise be handled at launch.
        PushRouter.pending.value = null
    }

    @After fun stopBackend() {
        scenario?.close()
        server.close()
        System.clearProperty("telexo.backend")
    }

    /**
     * The login email and the chat address both derive from name, and the display name capitalizes
     * its first letter (ana gives Ana); the account id comes from the server's createMailAccount.
     */
    fun seed(name: String, password: String = "mot-de-passe-1", totp: String? = null): Seed {
        val email = "$name@nebulo.example"
        val key = server.createUser(name.replaceFirstChar { it.uppercase() }, email, password, totp)
        val address = "$name@chat.example"
        return Seed(email, password, key, address, server.createMailAccount(email, address, key))
    }

    /** Saves a session the way the login screen does, through the app's own NebuloAuth. */
    fun signIn(seed: Seed) {
        // The cast throws when login asks for another step, such as a TOTP code, so signIn only
        // suits users seeded without totp.
        val done = runBlocking { NebuloAuth.login(seed.email, seed.password) } as NebuloAuth.Step.Done
        SessionStore.init(context)
        SessionStore.login(done.token, done.encKeyB64)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Launches the app signed in as [seed]. */
    fun launchAs(seed: Seed) = signIn(seed).let { launch() }

    /** Opens the profile tab once its profile row has loaded, so the rows below it stop moving before a tap. */
    fun openSettings() {
        waitTag("nav-settings").performClick()
        waitText("Offre", substring = true)
    }

    /**
     * Polls until at least one node matches, then returns the first; the unmerged tree lets text
     * inside merged parents such as buttons match. waitUntil throws after timeout milliseconds.
     */
    fun waitFor(matcher: SemanticsMatcher, timeout: Long = 15_000): SemanticsNodeInteraction {
        rule.waitUntil(timeout) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(matcher, useUnmergedTree = true)[0]
    }

    fun waitText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))
    fun waitTag(tag: String) = waitFor(hasTestTag(tag))
    /**
     * Also searches the unmerged tree, so text inside a merged parent must be gone too.
     */
    fun waitGone(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = substring), true).fetchSemanticsNodes().isEmpty() }
}
