/*
 * Tests the Deriv login paths of MainViewModel and LoginDeriv against a local DerivFalsa server:
 * the browser PKCE round trip through MainActivity, login by pasted token with account switching
 * and sign-out, and LoginDeriv's pure helpers for PKCE and the accounts JSON. Each test builds and
 * starts its own DerivFalsa with no timed ticks, apontar points LoginDeriv at it before the test,
 * and fechar shuts it down after. The browser's part is an OkHttp call that does not follow
 * redirects, so the 302's Location header becomes the return Uri handed back to the app.
 */
package com.velvania.parimpar

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velvania.parimpar.stubs.DerivFalsa
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val deriv = DerivFalsa(intervaloMs = 0).iniciar()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * LoginDeriv.auth and api are global fields, so every test class reassigns them to the address
     * of its own freshly started server.
     */
    @Before fun apontar() { LoginDeriv.auth = deriv.endereco; LoginDeriv.api = deriv.endereco }

    @After fun fechar() = deriv.parar()

    /** Faz o papel do navegador: abre o endereço e devolve o redirecionamento da Deriv. */
    private fun navegador(endereco: String): String =
        OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(endereco).build())
            .execute().use { it.header("Location")!! }

    /** O endereço que o app abriu (antes dele, a tela pede a permissão de notificações). */
    private fun abertoNoNavegador() =
        generateSequence { shadowOf(app).nextStartedActivity }.first { it.data != null }.data.toString()

    @Test fun entraPeloNavegadorERecusaRetornoErrado() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).create()
        val vm = ViewModelProvider(tela.get())[MainViewModel::class.java]
        vm.entrarNaDeriv(tela.get())
        val endereco = abertoNoNavegador()
        // DerivFalsa's autorizar answers 400 unless code_challenge_method is S256, and then
        // navegador's Location!! would throw, so this check also guards the next step.
        assertTrue(endereco.contains("code_challenge_method=S256") && vm.conta.value.esperandoNavegador)
        val volta = navegador(endereco)
        // The redirect arrives as a new VIEW intent on the running activity, and the code exchange
        // happens off the main thread, hence the wait.
        tela.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(volta)))
        esperar { vm.conta.value.conectada }
        val conta = vm.conta.value
        assertEquals("Conectado! ✅ Conta ${conta.conta}", conta.mensagem)
        // Each DerivFalsa token owns one demo and one real account, so there are two, and the demo
        // one is expected to be chosen first.
        assertTrue(conta.virtual && conta.mensagemBoa && conta.contas.size == 2)

        // O mesmo retorno de novo: não há login pendente.
        vm.receberRetorno(Uri.parse(volta))
        // The code in this Uri was already spent (DerivFalsa removes it from codigos on exchange),
        // and the test expects the view model to have no login pending.
        assertEquals("Esse login não veio deste aparelho ou já foi usado. Toque em \"Entrar na Deriv\" de novo.", vm.conta.value.mensagem)
        // Outro state.
        vm.entrarNaDeriv(tela.get())
        // Prefixing x to the state value makes it differ from the one the app sent, and the test
        // only checks that the message is no longer a good one.
        val outro = navegador(abertoNoNavegador()).replace("state=", "state=x")
        vm.receberRetorno(Uri.parse(outro))
        assertFalse(vm.conta.value.mensagemBoa)
        // Código que a Deriv recusa.
        vm.receberRetorno(Uri.parse(outro.replace("state=x", "state=").replace("code=", "code=x")))
        // The state matches again but the code does not, so DerivFalsa's trocar finds no stored
        // challenge and answers 400. The expected message shows that the earlier wrong-state
        // return left this login pending.
        esperar { vm.conta.value.mensagem == "A Deriv não aceitou esse login. Toque em \"Entrar na Deriv\" de novo." }
    }

    @Test fun entraPorTokenTrocaContaESai() {
        val vm = MainViewModel(app)
        vm.entrarComCodigo("  ")
        // This is asserted without waiting, so blank input must be refused synchronously.
        assertEquals("Cole o código de acesso (token) da Deriv.", vm.conta.value.mensagem)
        vm.entrarComCodigo("desconhecido")
        esperar { vm.conta.value.mensagem == "A Deriv não aceitou esse código de acesso (token)." }

        entrar(vm, deriv.novoToken())
        // The second item of each pair is true for virtual accounts, so this picks the real
        // account id.
        val real = vm.conta.value.contas.first { !it.second }.first
        vm.trocarConta(real)
        assertEquals("Conta trocada para $real ✅", vm.conta.value.mensagem)
        assertFalse(vm.conta.value.virtual)
        // Ao abrir de novo o app, o login e a conta escolhida continuam.
        assertEquals(real, MainViewModel(app).conta.value.conta)

        vm.sair()
        assertEquals("Conta desconectada.", vm.conta.value.mensagem)
        // Both the live view model and a newly built one must report disconnected, so sair also
        // clears the stored login.
        assertFalse(vm.conta.value.conectada || MainViewModel(app).conta.value.conectada)
    }

    @Test fun pkceEContas() {
        // Exemplo do RFC 7636.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", LoginDeriv.desafio("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        val json = """{"data":[{"account_id":"CR1","account_type":"real"},{"account_id":"VR1","account_type":"demo"}]}"""
        assertEquals(listOf("CR1", "VR1"), LoginDeriv.idsDasContas(json))
        assertTrue(LoginDeriv.ehVirtual("VR1", json) && !LoginDeriv.ehVirtual("CR1", json))
        assertEquals("VR1", LoginDeriv.contaPadrao(json))
        // contaPadrao prefers the demo account and falls back to the real one. contaAoAbrir keeps
        // a saved id that exists, replaces a missing one with the default, and keeps it unchanged
        // when the third argument is true.
        assertEquals("CR1", LoginDeriv.contaPadrao("""{"data":[{"account_id":"CR1","account_type":"real"}]}"""))
        assertEquals("CR1", LoginDeriv.contaAoAbrir(json, "CR1", false))
        assertEquals("VR1", LoginDeriv.contaAoAbrir(json, "SUMIU", false))
        assertEquals("SUMIU", LoginDeriv.contaAoAbrir(json, "SUMIU", true))
        // Empty text, a bare array, cut-off JSON and a data field that is not an array all give no
        // ids and an empty default instead of an exception.
        for (ruim in listOf("", "[]", "{", """{"data":{}}""")) {
            assertEquals(emptyList<String>(), LoginDeriv.idsDasContas(ruim))
            assertEquals("", LoginDeriv.contaPadrao(ruim))
        }
        // stateConfere is false both when no state is expected and when the two differ.
        assertFalse(LoginDeriv.stateConfere(null, "") || LoginDeriv.stateConfere("a", "b"))
    }
}
