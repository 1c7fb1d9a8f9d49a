/*
 * Drives MainActivity's Compose screen end to end under Robolectric, on a screen 2000dp tall,
 * against a DerivFalsa that ticks every 20 ms. One test logs in by pasted token, starts the robot,
 * waits for an operation to settle and stops it. The other shows that an invalid stake keeps the
 * robot from starting. Robo.motor is shared across tests, so fechar stops it and clears its
 * results before shutting the server down.
 */
package com.velvania.parimpar

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velvania.parimpar.stubs.DerivFalsa
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MainActivityTest {
    @get:Rule val tela = createAndroidComposeRule<MainActivity>()
    private val deriv = DerivFalsa(intervaloMs = 20).iniciar()

    init { LoginDeriv.auth = deriv.endereco; LoginDeriv.api = deriv.endereco }

    @After fun fechar() { Robo.motor.stop(); Robo.motor.limparResultados(); deriv.parar() }

    /**
     * Waits up to 10 s for any node that contains the text, because the screen is updated by
     * server replies that arrive asynchronously.
     */
    private fun aparece(texto: String) = tela.waitUntil(10_000) {
        tela.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun entraPorTokenLigaEPara() {
        tela.onNodeWithText("Código de acesso (token)").performTextInput(deriv.novoToken())
        tela.onNodeWithText("Entrar com o código").performClick()
        aparece("Conectado! ✅")
        // Stops altos: o robô só para quando o teste pede.
        listOf("Stop win", "Stop loss", "Perdas seguidas").forEach { tela.onNodeWithText(it).performTextReplacement("1000") }
        tela.onNodeWithText("Ligar robô").performClick()
        aparece("ROBÔ LIGADO")
        // An operation that leaves OPEN proves that a full buy and settle cycle ran on the 20 ms
        // ticks.
        tela.waitUntil(10_000) { Robo.motor.operations.value.any { it.status != OpStatus.OPEN } }
        tela.onNodeWithText("Parar robô").performClick()
        aparece("ROBÔ PARADO")
    }

    @Test fun campoEmVermelhoNaoLiga() {
        tela.onNodeWithText("Entrada").performTextReplacement("0,3x")
        tela.onNodeWithText("Ligar robô").performClick()
        aparece("Tem um campo em vermelho")
        tela.onNodeWithText("OK").performClick()
        // After the dialog is dismissed, the robot must still show as stopped.
        tela.onNodeWithText("ROBÔ PARADO").assertExists()
    }
}
