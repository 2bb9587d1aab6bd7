/*
 * Hosts the app's Compose UI. It wires session state, push notifications and the app lock into one
 * screen tree. onCreate initialises SessionStore and PushManager and applies the start-up lock
 * before any content reads their state. Push taps arrive as intent extras, at launch or through
 * onNewIntent, and are handed to PushRouter.pending. onStart and onStop tell PushRouter whether
 * the app is visible, and going to the background re-applies the lock.
 */
package com.velnerio.telexo

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.velnerio.telexo.auth.SessionStore
import com.velnerio.telexo.push.PushManager
import com.velnerio.telexo.push.PushRouter
import com.velnerio.telexo.ui.AppLock
import com.velnerio.telexo.ui.LoginScreen
import com.velnerio.telexo.ui.RegisterScreen
import com.velnerio.telexo.ui.SplashOverlay
import com.velnerio.telexo.ui.TelexoApp
import com.velnerio.telexo.ui.UnlockScreen
import com.velnerio.telexo.ui.theme.NebuloTheme
import kotlinx.coroutines.delay

class MainActivity : FragmentActivity() {
    /**
     * Compose-observable flag choosing between the register and login screens while logged out;
     * writes trigger recomposition.
     */
    var showRegister by mutableStateOf(false)

    companion object {
        const val EXTRA_PUSH_KIND = "push_kind"
        const val EXTRA_PUSH_CONTACT = "push_contact"
    }

    /**
     * Returns early when the kind extra is absent, while the contact may be null. Removing only
     * the kind extra is enough to stop repeats, because a second call on the same intent fails the
     * kind lookup.
     */
    private fun consumePushIntent(intent: Intent?) {
        val kind = intent?.getStringExtra(EXTRA_PUSH_KIND) ?: return
        PushRouter.pending.value = PushRouter.Route(kind, intent.getStringExtra(EXTRA_PUSH_CONTACT))
        // Убираем extra, чтобы тот же интент не обработался повторно
        intent.removeExtra(EXTRA_PUSH_KIND)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Возвращаем стандартное decor-fitting поведение окна.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        SessionStore.init(this)
        PushManager.init(this)
        // Блокируемся при старте, если блокировка включена.
        AppLock.lockIfEnabled(this)
        // Covers the intent that launched the activity; intents that arrive while it is running
        // come through onNewIntent instead.
        consumePushIntent(intent)
        setContent {
            NebuloTheme {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Each change of the session state recomposes the when below, so logging in or
                    // out switches screens without explicit navigation.
                    val state by SessionStore.state.collectAsState()
                    when (state) {
                        SessionStore.State.LOGGED_OUT ->
                            if (showRegister) RegisterScreen { showRegister = false }
                            else LoginScreen { showRegister = true }
                        SessionStore.State.READY -> {
                            // Resets the flag so that a later logout lands on the login screen
                            // rather than registration.
                            showRegister = false
                            // Push включается, когда юзер уже вошёл
                            LaunchedEffect(Unit) {
                                if (!PushManager.permissionGranted()) {
                                    requestPermissions(
                                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1
                                    )
                                }
                                PushManager.enable()
                            }
                            // Picks the screen from AppLock.locked; the empty callback leaves the
                            // switch to TelexoApp to a change in that flow.
                            if (AppLock.locked.collectAsState().value) UnlockScreen { }
                            else TelexoApp()
                        }
                        // Прочие состояния — ничего не показываем.
                        else -> {}
                    }

                    // Сплэш поверх всего содержимого; скрывается через 1.5 с
                    // с затуханием 350 мс.
                    val showSplash = remember { mutableStateOf(true) }
                    // Declared after the when, so it draws on top inside the Box. It is hidden
                    // after 1500 ms, and the 350 ms fade-out means it is gone at about 1850 ms.
                    LaunchedEffect(Unit) {
                        delay(1500)
                        showSplash.value = false
                    }
                    AnimatedVisibility(
                        visible = showSplash.value,
                        exit = fadeOut(animationSpec = tween(350)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.background)
                        ) { SplashOverlay() }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumePushIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Visible from onStart until the matching onStop.
        PushRouter.setAppVisible(true)
    }

    override fun onStop() {
        super.onStop()
        // Cleared before the lock is applied, so PushRouter already treats the app as hidden.
        PushRouter.setAppVisible(false)
        // Уходим в фон — блокируем, если блокировка включена.
        AppLock.lockIfEnabled(this)
    }
}
