/*
 * Runs the phone robot, Robo.motor driven through MainViewModel, against a DerivFalsa with no
 * timed ticks, so every entry and exit is a tick the test sends to R_100. entrada keeps sending an
 * entry quote until a new operation appears. saida sends one tick whose last digit the test
 * chooses, and that tick settles the one-tick contract in DerivFalsa. The tests cover gale steps,
 * the three stops, the mode that stays virtual until a target is reached, and the checks that
 * refuse to start. Robo.motor outlives each test, so fechar stops it and clears its warning and
 * results.
 */
package com.velvania.parimpar

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velvania.parimpar.stubs.DerivFalsa
import com.velvania.parimpar.ui.LimparAvisoAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** O robô do celular contra a Deriv falsa, com os ticks dados pelo teste (R_100, duas casas). */
@RunWith(RobolectricTestRunner::class)
class RoboTest {
    private val deriv = DerivFalsa(intervaloMs = 0).iniciar()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MainViewModel

    init { LoginDeriv.auth = deriv.endereco; LoginDeriv.api = deriv.endereco }

    @After fun fechar() {
        Robo.motor.stop(); Robo.motor.limparAviso(); Robo.motor.limparResultados()
        deriv.parar()
    }

    private fun ligar(cfg: BotConfig) {
        vm = MainViewModel(app)
        entrar(vm, deriv.novoToken())
        vm.updateConfig(cfg)
        vm.toggleStartStop()
        // 10000.0 is the starting balance of DerivFalsa's demo account, so this wait confirms the
        // robot started there and has read its balance.
        esperar { vm.balance.value == 10000.0 }
    }

    /** Cotação de dígitos todos ímpares: entra em IMPAR (na conta, espera a compra). */
    private fun entrada(): TradeOperation {
        val antes = vm.operations.value.size
        val saldo = vm.balance.value
        // The tick is resent every 50 ms because DerivFalsa sends ticks only to channels already
        // subscribed to the market, and a tick sent before that is lost.
        esperar { deriv.tick("R_100", 1357.91); Thread.sleep(50); vm.operations.value.size > antes }
        val op = vm.operations.value.first()
        // A buy on the account takes the stake from the balance, so waiting here keeps later
        // balance checks from running before the debit.
        if (op.account == AccountType.REAL) esperar { vm.balance.value < saldo }
        return op
    }

    /** Tick de saída com esse último dígito; devolve a operação fechada. */
    private fun saida(digito: Int): TradeOperation {
        // 1357.90 + d/100 prints with two places and ends in d. An odd d wins the IMPAR entry, and
        // an even d loses it.
        deriv.tick("R_100", 1357.90 + digito / 100.0)
        esperar { vm.operations.value.first().status != OpStatus.OPEN }
        return vm.operations.value.first()
    }

    @Test fun operaComGaleParaELimpa() {
        ligar(BotConfig(stake = 1.0, maxGale = 2, mult = 2.0, stopWin = 100.0, stopLoss = 100.0, maxPerdasSeguidas = 10))
        // Starting the robot also starts BotService.
        assertEquals(BotService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(OpStatus.LOSS, entrada().let { saida(2) }.status)
        val gale = entrada()
        // After one loss the stake doubles, 1.0 × mult 2 = 2.0, at gale step 1.
        assertEquals(2.0 to 1, gale.stakeAtual to gale.gale)
        val ganhou = saida(3)
        // The win pays 95%: 2.0 × 1.95 = 3.90, a profit of 1.90, and the exit digit is kept as
        // text.
        assertEquals(listOf(OpStatus.WIN, "3", 1.9), listOf(ganhou.status, ganhou.saida, ganhou.profit))
        // Net profit is −1.0 + 1.9 = 0.9, and the demo balance becomes 10000 + 0.9.
        assertEquals(listOf(1, 1, 0.9, 10000.9), listOf(vm.ganhos.value, vm.perdas.value, vm.totalProfit.value, vm.balance.value))
        // After a win the next entry goes back to the base stake at step 0.
        assertEquals(1.0 to 0, entrada().let { it.stakeAtual to it.gale })

        vm.trocarConta(vm.conta.value.contas.first { !it.second }.first)
        assertEquals("Pare o robô antes de trocar de conta.", vm.conta.value.mensagem)
        vm.toggleStartStop()
        assertFalse(vm.isRunning.value)
        // Stopping while an entry is open marks that entry PARADA, and it also stops BotService.
        assertEquals(OpStatus.PARADA, vm.operations.value.first().status)
        assertEquals(BotService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        vm.limparResultados()
        assertEquals(listOf(0, 0, 0.0, 0), listOf(vm.operations.value.size, vm.ganhos.value, vm.totalProfit.value, vm.perdas.value))
    }

    @Test fun paraSozinho() {
        ligar(BotConfig(stake = 1.0, stopWin = 0.9))
        entrada(); saida(3)
        esperar { !vm.isRunning.value }
        // A 1.0 win pays a profit of 0.95, which is at least stopWin 0.9, so the robot stops
        // itself. The message writes the amount with a decimal comma.
        assertEquals("Stop win atingido: lucro de 0,95. O robô parou.", vm.stopMessage.value)
        LimparAvisoAction(vm).invoke()
        assertNull(vm.stopMessage.value)

        ligar(BotConfig(stake = 1.0, maxGale = 0, stopLoss = 2.0))
        // With maxGale 0 the stake stays 1.0, so two losses add up to 2.00 and reach stopLoss 2.0.
        entrada(); saida(2); entrada(); saida(4)
        esperar { !vm.isRunning.value }
        assertEquals("Stop loss atingido: perda de 2,00. O robô parou.", vm.stopMessage.value)

        // Multiplicador abaixo de 1: o gale fica no mínimo; no fim da régua volta ao começo.
        ligar(BotConfig(stake = 0.35, maxGale = 1, mult = 0.5, maxPerdasSeguidas = 3))
        entrada(); saida(2)
        // 0.35 × 0.5 = 0.175 is below the 0.35 minimum, so the gale stake stays at 0.35.
        assertEquals(0.35 to 1, entrada().let { it.stakeAtual to it.gale })
        saida(2)
        // maxGale 1 is the end of the gale steps, so after the second loss the entry starts again
        // at step 0.
        assertEquals(0, entrada().gale)
        saida(2)
        esperar { !vm.isRunning.value }
        // The third loss in a row reaches maxPerdasSeguidas 3.
        assertEquals("3 perdas seguidas na conta. O robô parou.", vm.stopMessage.value)
    }

    @Test fun virtualAteOAlvoDepoisNaConta() {
        ligar(BotConfig(virtualMode = true, vwinTarget = 1, vlossTarget = 1))
        assertEquals(AccountType.VIRTUAL, entrada().account)
        assertEquals("2", saida(2).saida)
        // The virtual entry buys nothing and is not counted: losses stay 0 and the balance stays
        // 10000.
        assertEquals(listOf(0, 10000.0), listOf(vm.perdas.value, vm.balance.value))
        assertTrue(vm.virtualText.value.endsWith("próxima entrada: NA CONTA"))
        assertEquals(AccountType.REAL, entrada().account)
        saida(1)
        // Exit digit 1 is odd, so the entry on the account wins, and the next entry is virtual
        // again.
        assertEquals(AccountType.VIRTUAL, entrada().account)
    }

    @Test fun recusaLigar() {
        vm = MainViewModel(app)
        vm.toggleStartStop()
        assertEquals("Entre na sua conta da Deriv antes de ligar o robô.", vm.stopMessage.value)
        entrar(vm, deriv.novoToken())
        vm.campoInvalido = true
        vm.toggleStartStop()
        assertTrue(vm.stopMessage.value!!.startsWith("Tem um campo em vermelho"))
        vm.campoInvalido = false
        vm.updateConfig(BotConfig(stake = 0.1))
        assertEquals(BotConfig(stake = 0.1), MainViewModel(app).uiConfig.value) // guardada para a próxima abertura
        vm.toggleStartStop()
        // The 0.1 stake is saved as typed but refused at start against the 0.35 minimum, the same
        // floor DerivFalsa's comprar enforces.
        assertEquals("A entrada mínima é 0,35.", vm.stopMessage.value)
        assertFalse(vm.isRunning.value)

        val e = Robo.motor
        assertNull(e.erroDeConfiguracao(BotConfig()))
        // null means the settings are valid. vwinTarget 0 passes here with virtualMode off, and
        // the list below shows that vlossTarget 0 fails with virtualMode on.
        assertNull(e.erroDeConfiguracao(BotConfig(vwinTarget = 0)))
        for (ruim in listOf(BotConfig(maxGale = -1), BotConfig(mult = 0.0), BotConfig(stopWin = 0.0),
            BotConfig(stopLoss = 0.0), BotConfig(maxPerdasSeguidas = 0), BotConfig(virtualMode = true, vlossTarget = 0))) {
            // Each case must give an error, and its toString names the failing case in the
            // assertion message.
            assertNotNull(ruim.toString(), e.erroDeConfiguracao(ruim))
        }
    }
}
