/*
 * Signs in with a wrong password on a freshly launched MainActivity and checks the error. It then
 * signs in again on the same screen with AppHost.signIn's default password and waits for home.
 */
package com.dorberio.music

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        StandIn.reset()
        AppHost.bindPlaybackService()
        AppHost.launch()
    }

    @After
    fun tearDown() = AppHost.release()

    @Test
    fun wrongPasswordShowsTheErrorAndTheRightOneShowsHome() {
        // The form stays on screen after the refusal, so the second signIn reuses it without a
        // relaunch.
        AppHost.signIn(rule, password = "errada")
        AppHost.waitForText(rule, "Usuário ou senha inválidos")
        AppHost.signIn(rule)
        AppHost.waitForText(rule, "Tocadas recentemente")
    }
}
