/*
 * Tests cloud mode: moving the robot between phone and cloud through MainViewModel, the
 * subscription gate, and how Nuvem.tratar folds live JSON events into Nuvem's summary, warning,
 * operations and subscription states. The server is a NuvemFalsa built on DerivFalsa, and its pago
 * answer reads the pago field, so the test can switch payment on partway through a run.
 * Nuvem.base, LoginDeriv's addresses and Nuvem's states are global. For that reason init points
 * them at these servers, and fechar stops the phone engine, forgets the session and clears the
 * warning.
 */
package com.velvania.parimpar

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.velvania.parimpar.stubs.DerivFalsa
import com.velvania.parimpar.stubs.NuvemFalsa
import com.velvania.parimpar.ui.LimparAvisoNuvemAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NuvemTest {
    private var pago = false
    private val deriv = DerivFalsa(intervaloMs = 0).iniciar()
    /** Só aqui, nos testes, a nuvem fica paga. */
    private val nuvem = object : NuvemFalsa(deriv) { override fun pago(token: String) = pago }.iniciar()
    private val app: Application = ApplicationProvider.getApplicationContext()

    init { LoginDeriv.auth = deriv.endereco; LoginDeriv.api = deriv.endereco; Nuvem.base = nuvem.endereco }

    @After fun fechar() {
        Robo.motor.stop(); Nuvem.esquecerSessao(""); Nuvem.aviso.value = null
        nuvem.parar(); deriv.parar()
    }

    /**
     * Feeds one JSON event straight to Nuvem.tratar, with no server involved.
     */
    private fun ev(texto: String) = Nuvem.tratar(JsonParser.parseString(texto).asJsonObject)

    @Test fun ligaAssinaLigaParaEVolta() {
        val vm = MainViewModel(app)
        entrar(vm, deriv.novoToken())
        val conta = vm.conta.value.conta
        vm.toggleStartStop()
        vm.escolherModo(true)
        // The phone robot is running at this point, so switching to the cloud must be refused.
        assertEquals("Pare o robô do celular antes de trocar para a nuvem.", vm.mensagemNuvem.value)
        vm.toggleStartStop()
        vm.escolherModo(true)
        vm.ligarNaNuvem()
        // Connecting to the cloud works without payment, but the subscription comes back inactive
        // because pago is still false.
        esperar { vm.mensagemNuvem.value == "Nuvem ligada ✅" && vm.nuvemSituacao.value == "" && vm.nuvemAssinatura.value != null }
        assertFalse(vm.nuvemAssinatura.value!!.ativa)

        // Sem pagamento a nuvem recusa ligar; "Assinar" abre o pagamento no navegador.
        vm.toggleStartStop()
        esperar { vm.nuvemAviso.value == "A nuvem está sem assinatura ativa. Toque em \"Assinar\"." }
        LimparAvisoNuvemAction(vm).invoke()
        assertNull(vm.nuvemAviso.value)
        vm.assinarNuvem(app)
        esperar { vm.mensagemNuvem.value.startsWith("O pagamento abriu no navegador.") }
        // The payment page is started as an activity whose address is https.
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().startsWith("https://"))

        pago = true
        vm.aoVoltar()
        // aoVoltar, the return from the browser, is expected to reread the subscription, which is
        // now active because pago is true.
        esperar { vm.nuvemAssinatura.value!!.ativa }
        vm.toggleStartStop()
        esperar { vm.nuvemResumo.value.rodando }
        vm.limparResultados()
        // While the cloud robot runs, both clearing results and going back to the phone are
        // refused with a message.
        assertEquals("Pare o robô da nuvem antes de limpar.", vm.mensagemNuvem.value)
        vm.escolherModo(false)
        assertEquals("Pare o robô da nuvem antes de voltar para o celular.", vm.mensagemNuvem.value)
        vm.toggleStartStop()
        esperar { !vm.nuvemResumo.value.rodando }
        // An operation event after stopping gives limparResultados something to clear, and the
        // wait confirms that the list empties.
        ev("""{"tipo":"operacao","operacao":{"id":"x"}}""")
        vm.limparResultados()
        esperar { vm.nuvemOperacoes.value.isEmpty() }
        vm.escolherModo(false)
        // Going back to the phone must close every cloud channel this account has open on the
        // server.
        esperar { nuvem.canaisAbertos(conta) == 0 }

        // A sessão vencida (401) é esquecida ao voltar para o app.
        vm.escolherModo(true)
        // Stores a session the server does not know and reloads Nuvem, so the next call made by
        // aoVoltar is answered 401.
        app.getSharedPreferences("nuvem", 0).edit().putString("SESSAO", "vencida").commit()
        Nuvem.carregar(app)
        vm.aoVoltar()
        esperar { vm.nuvemSituacao.value == "A sessão da nuvem venceu. Toque em \"Ligar na nuvem\" de novo." }
        assertTrue(vm.nuvemSessao.value.isEmpty() && vm.nuvemAssinatura.value == null)
    }

    @Test fun eventosAoVivo() {
        ev("""{"tipo":"resumo","dados":{"rodando":true,"saldo":10.5,"painel":{"ganhos_reais":2}}}""")
        ev("""{"tipo":"estado","rodando":false,"mensagem":"Stop win"}""")
        // The estado event overrides rodando from the resumo event but leaves saldo and ganhos in
        // place, and ganhos comes from painel.ganhos_reais.
        assertEquals(listOf(false, 10.5, 2), Nuvem.resumo.value.let { listOf(it.rodando, it.saldo, it.ganhos) })
        assertEquals("Stop win", Nuvem.aviso.value)

        ev("""{"tipo":"operacao","operacao":{"id":"a"}}""")
        ev("""{"tipo":"operacao","operacao":{"id":"b"}}""")
        ev("""{"tipo":"operacao","operacao":{"id":"a","situacao":"ganhou"}}""")
        // New operations go to the front, and an event with a known id updates that entry where it
        // is. After a, b, then a won, the list is b (still OPEN) followed by a (WIN).
        assertEquals(listOf("b" to OpStatus.OPEN, "a" to OpStatus.WIN), Nuvem.operacoes.value.map { it.id to it.status })
        ev("""{"tipo":"operacoes","lista":[1,${(1..250).joinToString(",") { """{"id":"$it"}""" }}]}""")
        // A full list replaces the operations. The stray number 1 at its head does not break
        // parsing, and of the 250 objects only the first 200 are kept, in the order given.
        assertEquals(200 to "1", Nuvem.operacoes.value.size to Nuvem.operacoes.value[0].id)

        ev("""{"tipo":"assinatura","dados":{"robo":"outro","ativa":true}}""")
        // A subscription that names another robo is ignored, and one with no robo field is
        // accepted.
        assertNull(Nuvem.assinatura.value)
        ev("""{"tipo":"assinatura","dados":{"ativa":true}}""")
        assertTrue(Nuvem.assinatura.value!!.ativa)

        val op = Nuvem.lerOperacao(JsonParser.parseString("""{"id":"7","hora":"10:00:00","mercado":"R_100","virtual":true,
            "tipo":"DIGITEVEN","valor":1.5,"situacao":"cancelada","lucro":-1.5,"info":{"gale":2},"saida":"..."}""").asJsonObject)
        // lerOperacao turns DIGITEVEN into PAR, cancelada into PARADA with the note "Cancelada ao
        // parar.", virtual true into VIRTUAL and info.gale into the gale number. contaVirtual is
        // copied from the result, so this line does not check it.
        assertEquals(TradeOperation("7", "10:00:00", "R_100", AccountType.VIRTUAL, "PAR", 1.5, OpStatus.PARADA, -1.5, 2,
            1.5, op.contaVirtual, "", "Cancelada ao parar."), op)
    }
}
