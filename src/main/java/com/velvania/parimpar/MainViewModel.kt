package com.velvania.parimpar

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

/**
 * Connects the screen to the shared TradingEngine, to Nuvem and to the Deriv login. Login data
 * lives in configRepo and is copied into the engine and the conta state by aplicarLogin. Each
 * action checks first whether cloud mode is on, and acts on either the cloud robot or the engine
 * on the phone.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the token, the raw JSON of accounts, the chosen account and the pending login pair;
     * aplicarLogin reads these values back.
     */
    private val configRepo = ConfigRepository(application)

    /** Usa a instância compartilhada do motor. */
    private val engine: TradingEngine = Robo.motor

    /** True quando o formulário da tela tem campo inválido (o robô não liga nesse estado). */
    var campoInvalido = false

    /**
     * callTimeout limits the whole call, including connecting and reading the body, to 25 seconds,
     * so a stalled login request ends in the generic catch branch.
     */
    private val http = OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build()

    // Estados do motor expostos à UI
    val isRunning = engine.isRunning
    /**
     * These are the engine's own flow objects and are not copies, so the UI sees engine updates
     * directly, even those made from the service.
     */
    val operations = engine.operations
    val balance = engine.balance
    val totalProfit = engine.totalProfit
    val statusText = engine.statusText
    val virtualText = engine.virtualText
    val ganhos = engine.ganhos
    val perdas = engine.perdas
    val stopMessage = engine.stopMessage

    // Configuração
    private val _uiConfig = MutableStateFlow(configRepo.load())
    /**
     * The config is loaded once, when this class is built; after that, updateConfig is the only
     * way to change it.
     */
    val uiConfig: StateFlow<BotConfig> = _uiConfig.asStateFlow()

    // Login
    private val _conta = MutableStateFlow(EstadoConta())
    val conta: StateFlow<EstadoConta> = _conta.asStateFlow()

    // Nuvem
    val modoNuvem = Nuvem.modoNuvem
    val nuvemSessao = Nuvem.sessao
    val nuvemResumo = Nuvem.resumo
    val nuvemOperacoes = Nuvem.operacoes
    val nuvemAssinatura = Nuvem.assinatura
    val nuvemSituacao = Nuvem.situacao
    val nuvemOcupado = Nuvem.ocupado
    /** Aviso da nuvem; some com limparAvisoNuvem(). */
    val nuvemAviso = Nuvem.aviso
    private val _mensagemNuvem = MutableStateFlow("")
    val mensagemNuvem: StateFlow<String> = _mensagemNuvem.asStateFlow()

    init {
        // The engine is shared, so each new instance replaces this callback; whenever the engine
        // stops, the foreground service is stopped too.
        engine.aoParar = { pararServico(getApplication()) }

        Nuvem.carregar(getApplication())

        // Ao abrir, escolhe a conta a partir da salva e de o robô estar ligado ou não.
        if (configRepo.token.isNotEmpty() && configRepo.contasJson.isNotEmpty()) {
            // The choice is only made again when both a token and an account list are saved;
            // without them the saved account is left as it is.
            configRepo.conta = LoginDeriv.contaAoAbrir(configRepo.contasJson, configRepo.conta, engine.isRunning.value)
        }

        // This must run before conectarSeDer, because the virtual flag passed there is read from
        // _conta, which aplicarLogin fills.
        aplicarLogin()
        Nuvem.conectarSeDer(configRepo.conta, _conta.value.virtual)
    }

    /** Ao voltar para o app no modo nuvem, atualiza a assinatura. */
    fun aoVoltar() {
        if (Nuvem.modoNuvem.value) viewModelScope.launch { Nuvem.atualizarAssinatura() }
    }

    /** Troca entre o robô do celular e o da nuvem; mostra o aviso devolvido, se houver. */
    fun escolherModo(nuvem: Boolean) {
        // A null result turns into an empty string, so the message clears when Nuvem has nothing
        // to report.
        _mensagemNuvem.value = Nuvem.escolherModo(nuvem, isRunning.value, configRepo.conta, _conta.value.virtual) ?: ""
    }

    fun ligarNaNuvem() {
        viewModelScope.launch {
            _mensagemNuvem.value = Nuvem.entrar(configRepo.token, configRepo.conta, _conta.value.virtual)
        }
    }

    /** Pede o endereço do pagamento e abre no navegador. */
    fun assinarNuvem(context: Context) {
        viewModelScope.launch {
            // If the address is null, the paired error text is shown and the browser is not
            // opened.
            val (endereco, erro) = Nuvem.enderecoDoPagamento()
            if (endereco == null) {
                _mensagemNuvem.value = erro
                return@launch
            }
            _mensagemNuvem.value = "O pagamento abriu no navegador. Depois de pagar, a nuvem libera sozinha em alguns segundos."
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity;
                // if no app can open the address, the exception replaces the success message.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(endereco))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                _mensagemNuvem.value = "Não consegui abrir o navegador do celular."
            }
        }
    }

    fun limparAvisoNuvem() { Nuvem.aviso.value = null }

    /**
     * Example: the account is empty but a token and a JSON list exist, so contaPadrao picks one
     * and saves it. With no token the number stays empty, virtual is true and conectada is false.
     * The engine fields change only while it is stopped, so a running robot keeps its account.
     */
    private fun aplicarLogin(mensagem: String = "", boa: Boolean = false) {
        val token = configRepo.token
        val json = configRepo.contasJson
        var numero = configRepo.conta
        // Sem conta escolhida: usa a conta padrão do login.
        if (numero.isEmpty() && token.isNotEmpty() && json.isNotEmpty()) {
            numero = LoginDeriv.contaPadrao(json)
            configRepo.conta = numero
        }
        val virtual = if (numero.isEmpty()) true else LoginDeriv.ehVirtual(numero, json)
        if (!isRunning.value) {
            engine.token = token
            engine.conta = numero
            engine.contaEhVirtual = virtual
        }
        _conta.value = EstadoConta(
            conectada = token.isNotEmpty() && numero.isNotEmpty(),
            conta = numero,
            virtual = virtual,
            contas = LoginDeriv.idsDasContas(json).map { it to LoginDeriv.ehVirtual(it, json) },
            mensagem = mensagem,
            mensagemBoa = boa,
        )
    }

    // ---------------------------------------------------------------------
    // Controles do robô
    // ---------------------------------------------------------------------
    fun updateConfig(newConfig: BotConfig) {
        // The new config goes to the UI state before it is saved, so the screen updates even if
        // saving is slow.
        _uiConfig.value = newConfig
        configRepo.save(newConfig)
    }

    fun toggleStartStop() {
        // In cloud mode, "turning on" means the cloud robot is neither running nor finishing.
        // Example: rodando=false and finalizando=true gives ligando=false, so the invalid-field
        // check is skipped and the wait message below is shown.
        val ligando = if (modoNuvem.value) !nuvemResumo.value.rodando && !nuvemResumo.value.finalizando
        else !isRunning.value
        if (ligando && campoInvalido) {
            engine.avisar("Tem um campo em vermelho na configuração. Corrija antes de ligar (campo em vermelho não é guardado e o robô usaria o valor antigo).")
            return
        }

        if (modoNuvem.value) {
            // The account is read before the coroutine starts, so a change of account during the
            // call does not affect it.
            val conta = configRepo.conta
            viewModelScope.launch {
                if (nuvemResumo.value.rodando) {
                    Nuvem.parar(conta).takeIf { it.isNotEmpty() }?.let { _mensagemNuvem.value = it }
                } else if (!nuvemResumo.value.finalizando) {
                    // MESMAS validações do robô da conta: aqui o erro é barrado antes de ir pra nuvem.
                    val erroConfig = engine.erroDeConfiguracao(_uiConfig.value)
                    (erroConfig ?: Nuvem.iniciar(conta, _uiConfig.value))
                        .takeIf { it.isNotEmpty() }?.let { Nuvem.aviso.value = it }
                } else {
                    _mensagemNuvem.value = "Espere a operação aberta na nuvem terminar."
                }
            }
            return
        }

        if (isRunning.value) {
            engine.stop()
        } else {
            // This refreshes the token and account in the engine; aplicarLogin writes them only
            // while the engine is stopped, which holds in this branch.
            aplicarLogin()                              // garante token/conta no motor
            // The service starts only when start returns true, so a config the engine rejects does
            // not leave a foreground service running with no robot.
            if (engine.start(_uiConfig.value)) iniciarServico(getApplication())
        }
    }

    fun limparResultados() {
        if (modoNuvem.value) {
            // Results are not cleared while the cloud robot is running or finishing.
            if (nuvemResumo.value.rodando || nuvemResumo.value.finalizando) {
                _mensagemNuvem.value = "Pare o robô da nuvem antes de limpar."
            } else viewModelScope.launch {
                val conta = configRepo.conta
                Nuvem.zerar(conta).takeIf { it.isNotEmpty() }?.let { _mensagemNuvem.value = it }
            }
        } else engine.limparResultados()
    }

    fun limparAviso() = engine.limparAviso()

    // ---------------------------------------------------------------------
    // Login — via PKCE no site da Deriv
    // ---------------------------------------------------------------------

    /** Abre o navegador da Deriv para o usuário entrar e autorizar o app. */
    fun entrarNaDeriv(context: Context) {
        // The verifier stays on the device and only its challenge goes in the address. The state
        // is saved with it so the return can be matched to this request.
        val verifier = LoginDeriv.novoVerifier()
        val state = LoginDeriv.novoState()
        configRepo.guardarLoginPendente(verifier, state)

        val endereco = LoginDeriv.enderecoAutorizacao(LoginDeriv.desafio(verifier), state)
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(endereco))
            _conta.value = _conta.value.copy(esperandoNavegador = true, mensagem = "")
        } catch (e: Exception) {
            _conta.value = _conta.value.copy(
                mensagem = "Não consegui abrir o navegador do celular. Instale ou ative o Chrome e tente de novo.",
                mensagemBoa = false,
            )
        }
    }

    /** Chamado quando a Deriv devolve o usuário para o app com o código autorizado. */
    fun receberRetorno(uri: Uri?) {
        // A null uri fails here because a null scheme is not "parimpar"; after this check, uri is
        // known to be non-null.
        if (uri?.scheme != "parimpar" || uri.host != "login") return
        val codigo = uri.getQueryParameter("code")
        val state = uri.getQueryParameter("state")
        val (verifier, stateEsperado) = configRepo.loginPendente()
        // The login is rejected if the code is missing, no verifier is pending, or the state
        // differs from the saved one.
        if (codigo.isNullOrEmpty() || verifier.isEmpty() || !LoginDeriv.stateConfere(state, stateEsperado)) {
            _conta.value = _conta.value.copy(
                mensagem = "Esse login não veio deste aparelho ou já foi usado. Toque em \"Entrar na Deriv\" de novo.",
                mensagemBoa = false, esperandoNavegador = false,
            )
            return
        }
        // The pending pair is dropped only after the checks pass, and before the exchange starts.
        configRepo.esquecerLoginPendente()

        _conta.value = _conta.value.copy(carregando = true, esperandoNavegador = false, mensagem = "Login autorizado! Buscando suas contas...")
        viewModelScope.launch {
            try {
                // Both requests run in order on the IO dispatcher: the code is exchanged for a
                // token, then that token fetches the accounts. If either throws, salvarLogin is
                // skipped.
                val (token, contas) = withContext(Dispatchers.IO) {
                    val t = LoginDeriv.trocarCodigo(http, codigo, verifier)
                    t to LoginDeriv.buscarContas(http, t)
                }
                salvarLogin(token, contas)
            } catch (e: LoginDeriv.ErroLogin) {
                aplicarLogin(e.message ?: "Não deu para entrar.", false)
            } catch (e: Exception) {
                aplicarLogin("Sem internet ou a Deriv não respondeu. Tente de novo.", false)
            }
        }
    }

    /** Modo alternativo: entra colando o código de acesso (token) da Deriv. */
    fun entrarComCodigo(codigo: String) {
        // Whitespace left over from pasting is trimmed, so a code made only of spaces counts as
        // empty.
        val token = codigo.trim()
        if (token.isEmpty()) {
            _conta.value = _conta.value.copy(mensagem = "Cole o código de acesso (token) da Deriv.", mensagemBoa = false)
            return
        }
        // This blocks the login early. salvarLogin would otherwise stop the running robot.
        if (isRunning.value) {
            _conta.value = _conta.value.copy(mensagem = "Pare o robô antes de trocar o login.", mensagemBoa = false)
            return
        }
        _conta.value = _conta.value.copy(carregando = true, mensagem = "Conferindo o código de acesso...")
        viewModelScope.launch {
            try {
                val contas = withContext(Dispatchers.IO) { LoginDeriv.buscarContas(http, token) }
                salvarLogin(token, contas)
            } catch (e: LoginDeriv.ErroLogin) {
                aplicarLogin(e.message ?: "A Deriv não aceitou esse código.", false)
            } catch (e: Exception) {
                aplicarLogin("Sem internet ou a Deriv não respondeu. Tente de novo.", false)
            }
        }
    }

    private fun salvarLogin(token: String, contas: String) {
        // The robot is stopped before the token and account are overwritten, so aplicarLogin can
        // then write them into the engine.
        if (isRunning.value) engine.stop()                 // nunca troca de conta com o robô ligado
        configRepo.token = token
        configRepo.contasJson = contas
        // After a new login the default account is always chosen, and any previous choice is
        // replaced.
        val escolhida = LoginDeriv.contaPadrao(contas)
        configRepo.conta = escolhida
        aplicarLogin("Conectado! ✅ Conta $escolhida", true)
        // Com sessão na nuvem: esquece a sessão e, no modo nuvem, entra de novo.
        // Sem sessão: tenta conectar a nuvem com a conta escolhida.
        if (Nuvem.sessao.value.isNotEmpty()) {
            Nuvem.esquecerSessao("")
            if (modoNuvem.value) ligarNaNuvem()
        } else Nuvem.conectarSeDer(escolhida, _conta.value.virtual)
    }

    fun trocarConta(numero: String) {
        // Both the phone robot and the cloud robot block a change of account; the return leaves
        // configRepo unchanged.
        if (isRunning.value) { _conta.value = _conta.value.copy(mensagem = "Pare o robô antes de trocar de conta.", mensagemBoa = false); return }
        // Com o robô da nuvem rodando ou finalizando, a conta não muda.
        if (nuvemResumo.value.rodando || nuvemResumo.value.finalizando) {
            _conta.value = _conta.value.copy(mensagem = "Pare o robô da nuvem antes de trocar de conta.", mensagemBoa = false); return
        }
        configRepo.conta = numero
        aplicarLogin("Conta trocada para $numero ✅", true)
        // This runs after aplicarLogin, so the virtual flag it reads belongs to the new account.
        Nuvem.conectarSeDer(numero, _conta.value.virtual)
    }

    fun sair() {
        if (isRunning.value) engine.stop()
        // After the saved login is cleared, aplicarLogin finds an empty token and shows the
        // account as disconnected and virtual.
        configRepo.sair()
        aplicarLogin("Conta desconectada.", false)
        // Esquece a sessão da nuvem; o robô da nuvem, se estiver ligado, continua lá.
        if (Nuvem.sessao.value.isNotEmpty()) {
            Nuvem.esquecerSessao("Conta desconectada. Se o robô estava ligado na nuvem, ele continua lá.")
        }
    }

    // ---------------------------------------------------------------------
    // Serviço em 2º plano
    // ---------------------------------------------------------------------
    private fun iniciarServico(context: Context) {
        val intent = Intent(context, BotService::class.java)
        try {
            // API 26 and later need startForegroundService for a background start. If that throws,
            // plain startService is tried, and if that also fails the error is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        } catch (e: Exception) {
            try { context.startService(intent) } catch (e: Exception) {}
        }
    }

    private fun pararServico(context: Context) {
        // Stopping a service that is not running is harmless, and any exception is ignored.
        try { context.stopService(Intent(context, BotService::class.java)) } catch (e: Exception) {}
    }
}
