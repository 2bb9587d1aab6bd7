/*
 * Checks that a launch with no stored session ends on the login screen once the splash has passed.
 */
package com.velnerio.telexo

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class StartTest : AppTest() {
    @Test fun noSessionShowsLoginPastTheSplash() {
        launch()
        waitText("Se connecter").assertIsDisplayed()
    }
}
