/*
 * Keeps the phone's view of a robot that runs on a remote server, and sends it commands. It saves
 * the mode flag and the session token in SharedPreferences. It publishes server state through
 * read-only StateFlows, and sends start, stop, reset and payment commands over HTTP. After login,
 * entrar stores the session and conectarSeDer opens one WebSocket per account. Each socket message
 * is parsed by tratar into the summary, operations and subscription flows. A generation counter
 * ties every socket callback to the newest connection, so stale sockets cannot change state or
 * reconnect. carregar must run first, or neither mode nor session is saved.
 */
package com.velvania.parimpar

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Liga o celular ao servidor da nuvem: entra com o login da Deriv que você ja
 * guarda, vê o status pela conexão ao vivo e manda iniciar/parar/pagar.
 * No modo nuvem o robô roda lá: o celular só mostra e manda. No modo celular
 * tudo fica como está. Já vem o endereço do servidor oficial.
 */
object Nuvem {

    // opcional: para teste em outro endereço (development)
    var base: String = System.getenv("VELVANIA_NUVEM")?.takeIf { it.isNotBlank() }?.trimEnd('/')
        ?: "https://api.example"

    // este app só fala com o servidor do bot Decoder da nuvem
    const val ROBO = "decoder"

    // modo e sessão ficam guardados para abrir o app já no modo escolhido
    private var prefs: android.content.SharedPreferences? = null
    /**
     * Each private mutable flow is written only inside this object and is exposed to readers as a
     * read-only StateFlow.
     */
    private val _modoNuvem = MutableStateFlow(false)
    val modoNuvem: StateFlow<Boolean> = _modoNuvem.asStateFlow()
    /**
     * An empty string means there is no session; any other value is sent as the Bearer token on
     * HTTP calls and on the live socket.
     */
    private val _sessao = MutableStateFlow("")
    val sessao: StateFlow<String> = _sessao.asStateFlow()

    // plano e status (o que o servidor manda ao vivo)
    data class Assinatura(
        val ativa: Boolean = false,
        val texto: String = "Nuvem do Par Ímpar Decoder: R$ 9,90 por 30 dias",
        val ate: String = "",
        val diasRestantes: Int = 0,
        val pagamentoDisponivel: Boolean = false,
    )

    /**
     * Snapshot of the remote robot. A "resumo" event replaces it whole through lerResumo, while
     * "estado" events and zerar patch only some fields with copy. The nullable config fields stay
     * null when the server sends no config.
     */
    data class Resumo(
        val rodando: Boolean = false,
        val finalizando: Boolean = false,
        val mensagem: String = "",
        val lucro: Double = 0.0,
        val ganhos: Int = 0,
        val perdas: Int = 0,
        val saldo: Double = 0.0,
        val virtualLigado: Boolean = false,
        val winVirtual: Int = 0,
        val lossVirtual: Int = 0,
        val proximaDeVerdade: Boolean = false,
        val valorInicial: Double? = null,
        val maxGale: Int? = null,
        val multiplicador: Double? = null,
    ) {
        // Example: with virtualLigado true, winVirtual 2, lossVirtual 1 and proximaDeVerdade
        // false, the text reports 2 wins, 1 loss and a simulated next entry.
        fun textoVirtual(): String =
            if (virtualLigado) {
                "Simulação: $winVirtual ganho(s) e $lossVirtual perda(s) seguidas · próxima entrada: " +
                    if (proximaDeVerdade) "NA CONTA" else "simulada"
            } else {
                "Modo virtual desligado: todas as entradas vão para a conta"
            }
    }

    /**
     * Null means the plan is not known yet; it returns to null when the session is forgotten.
     */
    private val _assinatura = MutableStateFlow<Assinatura?>(null)
    val assinatura: StateFlow<Assinatura?> = _assinatura.asStateFlow()
    private val _resumo = MutableStateFlow(Resumo())
    val resumo: StateFlow<Resumo> = _resumo.asStateFlow()
    /**
     * Newest operation first, and tratar never lets the list grow beyond 200 entries.
     */
    private val _operacoes = MutableStateFlow<List<TradeOperation>>(emptyList())
    val operacoes: StateFlow<List<TradeOperation>> = _operacoes.asStateFlow()
    /**
     * Status line for the screen; it becomes empty once the current socket opens.
     */
    private val _situacao = MutableStateFlow("")
    val situacao: StateFlow<String> = _situacao.asStateFlow()
    /**
     * True while entrar, iniciar, parar or enderecoDoPagamento is in flight; each one resets it in
     * finally, so it clears on errors too.
     */
    private val _ocupado = MutableStateFlow(false)
    val ocupado: StateFlow<Boolean> = _ocupado.asStateFlow()
    /** Recado pontual vindo do servidor (ex.: o robô parou sozinho por atingir
     *  o stop). */
    val aviso = MutableStateFlow<String?>(null)

    /**
     * The SupervisorJob keeps one failed coroutine (reconnect, plan refresh, payment watcher) from
     * cancelling the others in this scope.
     */
    private val escopo = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val tipoJson = "application/json; charset=utf-8".toMediaType()
    /**
     * Used for the plain HTTP calls; each whole call, including reading the body, is limited to 25
     * seconds.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * Used only for the WebSocket. A read timeout of 0 turns the timeout off, so a quiet socket is
     * not dropped, and the 20-second ping keeps it alive and detects lost connections.
     */
    private val cliente = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * codigo is the HTTP status of the reply, or 0 when entrar gets a reply with no session in it.
     */
    class ErroServidor(val codigo: Int, mensagem: String) : Exception(mensagem)

    /** Lê modo e sessão guardados. */
    fun carregar(ctx: Context) {
        // Uses the application context, so this long-lived singleton does not hold on to an
        // Activity.
        prefs = ctx.applicationContext
            .getSharedPreferences("nuvem", Context.MODE_PRIVATE)
        _modoNuvem.value = prefs?.getBoolean("MODO_NUVEM", false) ?: false
        _sessao.value = prefs?.getString("SESSAO", "") ?: ""
    }

    /**
     * Troca o modo. Retorna null se deu certo, ou a mensagem de
     * erro. Não troca com o robô do celular ligado nem operando na nuvem.
     */
    fun escolherModo(
        nuvem: Boolean,
        roboDoCelularLigado: Boolean,
        conta: String,
        virtual: Boolean,
    ): String? {
        // Choosing the mode already in use returns success at once, without running the checks
        // below.
        if (nuvem == _modoNuvem.value) return null
        if (roboDoCelularLigado) return "Pare o robô do celular antes de trocar para a nuvem."
        if (_resumo.value.rodando || _resumo.value.finalizando) {
            return "Pare o robô da nuvem antes de voltar para o celular."
        }
        // The guards run before anything changes, so a refused switch leaves both the flow and the
        // saved preference as they were.
        _modoNuvem.value = nuvem
        prefs?.edit()?.putBoolean("MODO_NUVEM", nuvem)?.apply()
        if (nuvem) conectarSeDer(conta, virtual) else desconectarCanal()
        return null
    }

    // ---- rede básica (sempre fora da thread principal) ----

    private fun lerJson(texto: String): JsonObject = try {
        // Malformed text, or text whose root is not an object, becomes an empty object. Callers
        // then just see missing fields instead of an exception.
        JsonParser.parseString(texto).asJsonObject
    } catch (e: Exception) { JsonObject() }

    /**
     * Runs on the IO dispatcher and returns the parsed JSON body. Any non-2xx status becomes
     * ErroServidor; network failures pass through as ordinary exceptions, which each caller turns
     * into a message.
     */
    private suspend fun chamar(
        metodo: String,
        caminho: String,
        corpo: JsonObject? = null,
        comSessao: Boolean = true,
    ): JsonObject = withContext(Dispatchers.IO) {
        val pedido = Request.Builder().url(base + caminho)
        if (comSessao) pedido.addHeader("Authorization", "Bearer ${_sessao.value}")
        // GET has no body; every other method sends JSON, and an empty {} is sent when corpo is
        // null.
        pedido.method(
            metodo,
            if (metodo == "GET") null else (corpo ?: JsonObject()).toString().toRequestBody(tipoJson),
        )
        // The body is read before the status check, so the server's "erro" text can become the
        // exception message; use closes the response.
        http.newCall(pedido.build()).execute().use { resposta ->
            val j = lerJson(resposta.body?.string().orEmpty())
            if (!resposta.isSuccessful) {
                throw ErroServidor(
                    resposta.code,
                    texto(j, "erro") ?: "O servidor da nuvem respondeu ${resposta.code}.",
                )
            }
            j
        }
    }

    /**
     * A null input gives a null plan. Missing fields fall back to the Assinatura defaults,
     * including the default plan text.
     */
    private fun lerAssinatura(j: JsonObject?): Assinatura? = j?.let {
        Assinatura(
            ativa = bool(it, "ativa"),
            texto = texto(it, "texto") ?: Assinatura().texto,
            ate = texto(it, "assinatura_ate").orEmpty(),
            diasRestantes = numero(it, "dias_restantes")?.toInt() ?: 0,
            pagamentoDisponivel = bool(it, "pagamento_disponivel"),
        )
    }

    // ---- entrar na nuvem com o login da Deriv que você ja guarda ----

    suspend fun entrar(token: String, conta: String, virtual: Boolean): String {
        // Without a stored Deriv token and account, no request is sent.
        if (token.isEmpty() || conta.isEmpty()) {
            return "Entre na sua conta da Deriv primeiro (botão \"Entrar na Deriv\")."
        }
        _ocupado.value = true
        return try {
            // Sent without a session header, because this call is what creates the session.
            val r = chamar(
                "POST", "/api/entrar",
                JsonObject().apply {
                    addProperty("token", token)
                    addProperty("app", "celular")
                },
                comSessao = false,
            )
            val sessao = texto(r, "sessao")
                ?: throw ErroServidor(0, "O servidor da nuvem não respondeu certo.")
            _sessao.value = sessao
            prefs?.edit()?.putString("SESSAO", sessao)?.apply()
            // Reads only assinaturas.decoder; if that object is missing, the plan flow becomes
            // null.
            _assinatura.value = lerAssinatura(
                r.get("assinaturas")?.obj()?.get("decoder")?.obj(),
            )
            // Clearing the account skips the already-connected shortcut in conectarSeDer, so the
            // socket reopens with the new token.
            contaConectada = "" // força a reconexão ao vivo desta conta
            conectarSeDer(conta, virtual)
            "Nuvem ligada ✅"
        } catch (e: ErroServidor) {
            // Only 401 and 429 get fixed texts; other statuses use the server's message or a
            // generic one.
            when (e.codigo) {
                401 -> "A Deriv não aceitou o seu login. Toque em \"Entrar na Deriv\" de novo e depois em \"Ligar na nuvem\"."
                429 -> "Muitas tentativas. Espere alguns minutos e tente de novo."
                else -> e.message ?: "Não deu para ligar na nuvem."
            }
        } catch (e: Exception) {
            "Sem internet ou o servidor da nuvem não respondeu. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    /** Atualiza só o plano. */
    suspend fun atualizarAssinatura() {
        // With no session, nothing is requested and the flow keeps its value.
        if (_sessao.value.isEmpty()) return
        try {
            _assinatura.value = lerAssinatura(chamar("GET", "/api/assinatura?robo=$ROBO"))
        } catch (e: ErroServidor) {
            // A 401 ends the whole session; any other failure keeps the last known plan.
            if (e.codigo == 401) esquecerSessao()
        } catch (e: Exception) { /* fica o último estado conhecido */ }
    }

    /** Configuração que vai para o servidor. */
    fun configParaServidor(c: BotConfig) = JsonObject().apply {
        // The trigger mode is sent by its enum name; the other fields go as plain JSON numbers or
        // booleans.
        addProperty("modo", c.triggerMode.name)
        addProperty("modo_virtual", c.virtualMode)
        addProperty("win_virtual", c.vwinTarget)
        addProperty("loss_virtual", c.vlossTarget)
        addProperty("valor_inicial", c.stake)
        addProperty("max_gale", c.maxGale)
        addProperty("multiplicador", c.mult)
        addProperty("stop_win", c.stopWin)
        addProperty("stop_loss", c.stopLoss)
        addProperty("max_perdas_seguidas", c.maxPerdasSeguidas)
    }

    /**
     * The account is URL-encoded, so characters such as '/' cannot break the path.
     */
    private fun rotaRobo(conta: String) =
        "/api/robo/$ROBO/${URLEncoder.encode(conta, "UTF-8")}"

    suspend fun iniciar(conta: String, cfg: BotConfig): String {
        if (_sessao.value.isEmpty()) return "Toque em \"Ligar na nuvem\" primeiro."
        _ocupado.value = true
        return try {
            val r = chamar(
                "POST", rotaRobo(conta) + "/iniciar",
                JsonObject().apply { add("config", configParaServidor(cfg)) },
            )
            // An empty string means success. Any non-empty result is a message for the user, taken
            // from the server when it sent one.
            if (bool(r, "ok")) "" else texto(r, "mensagem") ?: "O servidor da nuvem recusou."
        } catch (e: ErroServidor) {
            if (e.codigo == 401) esquecerSessao()
            e.message ?: "O servidor da nuvem recusou."
        } catch (e: Exception) {
            "Sem internet ou o servidor da nuvem não respondeu. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    suspend fun parar(conta: String): String {
        _ocupado.value = true
        return try {
            // Sends an empty JSON object as the body, because chamar fills in {} for a POST with
            // no corpo.
            val r = chamar("POST", rotaRobo(conta) + "/parar")
            if (bool(r, "ok")) "" else texto(r, "mensagem").orEmpty()
        } catch (e: ErroServidor) {
            if (e.codigo == 401) esquecerSessao()
            "Não deu para parar agora: ${e.message}. Tente de novo."
        } catch (e: Exception) {
            "Sem internet ou o servidor da nuvem não respondeu. Tente de novo."
        } finally {
            _ocupado.value = false
        }
    }

    /**
     * On success it clears the local history and counters at once, but keeps rodando, saldo and
     * config, which come from later events.
     */
    suspend fun zerar(conta: String): String {
        return try {
            val r = chamar("POST", rotaRobo(conta) + "/zerar")
            if (bool(r, "ok")) {
                _operacoes.value = emptyList()
                _resumo.value = _resumo.value.copy(
                    lucro = 0.0, ganhos = 0, perdas = 0, winVirtual = 0, lossVirtual = 0,
                )
                ""
            } else texto(r, "mensagem").orEmpty()
        } catch (e: ErroServidor) {
            e.message ?: "Não deu para limpar agora."
        } catch (e: Exception) {
            "Sem internet ou o servidor da nuvem não respondeu."
        }
    }

    /** Pede o endereço do pagamento no servidor e avisa se a assinatura virar
     *  paga. */
    suspend fun enderecoDoPagamento(): Pair<String?, String> {
        // The first value is the payment URL, or null on failure; the second is an error text,
        // which is empty on success.
        if (_sessao.value.isEmpty()) return null to "Toque em \"Ligar na nuvem\" primeiro."
        _ocupado.value = true
        return try {
            val r = chamar(
                "POST", "/api/assinatura/pagar",
                JsonObject().apply { addProperty("robo", ROBO) },
            )
            val endereco = texto(r, "endereco")
            if (!endereco.isNullOrEmpty() && endereco.startsWith("https://")) {
                // Cancels any earlier watcher, so only one polling loop runs at a time.
                vigiaPagamento?.cancel()
                vigiaPagamento = escopo.launch {
                    // recarrega o plano de minuto em minuto por até uma hora;
                    // para sozinho quando a assinatura vira paga
                    val ateMs = System.currentTimeMillis() + 60 * 60_000L
                    while (System.currentTimeMillis() < ateMs) {
                        delay(60_000)
                        // Stops early if the session was forgotten while waiting.
                        if (_sessao.value.isEmpty()) return@launch
                        atualizarAssinatura()
                        if (_assinatura.value?.ativa == true) return@launch
                    }
                }
                endereco to ""
            } else null to "O pagamento não abriu. Tente de novo."
        } catch (e: ErroServidor) {
            if (e.codigo == 401) esquecerSessao()
            null to (
                if (e.codigo == 503) "O pagamento está fora do ar agora. Tente mais tarde."
                else e.message ?: "O pagamento não abriu."
                )
        } catch (e: Exception) {
            null to "Sem internet ou o servidor da nuvem não respondeu."
        } finally {
            _ocupado.value = false
        }
    }

    private var vigiaPagamento: Job? = null

    // ---- sessão, canal ao vivo, eventos ----

    @Volatile private var contaConectada = ""
    /**
     * The last virtual flag passed to conectarSeDer, copied into every operation lerOperacao
     * builds.
     */
    @Volatile private var contaVirtual = true
    @Volatile private var ws: WebSocket? = null
    /**
     * Bumped on each connect and disconnect. Socket callbacks act only while their captured number
     * still equals it.
     */
    @Volatile private var geracao = 0

    /** A sessão morreu: voltar para entrar. */
    fun esquecerSessao(
        aviso: String = "A sessão da nuvem venceu. Toque em \"Ligar na nuvem\" de novo.",
    ) {
        // Clears the token in memory and on disk, closes the socket, resets all flows, and then
        // shows the given notice.
        _sessao.value = ""
        prefs?.edit()?.remove("SESSAO")?.apply()
        desconectarCanal()
        _resumo.value = Resumo()
        _operacoes.value = emptyList()
        _assinatura.value = null
        _situacao.value = aviso
    }

    /** Garante o canal ao vivo da conta (só no modo nuvem, com sessão). */
    fun conectarSeDer(conta: String, virtual: Boolean) {
        // Saved even when the checks below return early, so later parsed operations use the latest
        // flag.
        contaVirtual = virtual
        if (!_modoNuvem.value || _sessao.value.isEmpty() || conta.isEmpty()) return
        // Calling again for the same account while a socket exists does nothing.
        if (ws != null && contaConectada == conta) return // já está neste canal
        // Example: geracao is 4; disconnecting makes it 5, and the new socket gets 6, so callbacks
        // still arriving from the old socket are ignored.
        desconectarCanal()
        contaConectada = conta
        _operacoes.value = emptyList()
        _resumo.value = Resumo()
        // The plan refresh runs in the background, so the socket opens without waiting for it.
        escopo.launch { atualizarAssinatura() }
        abrirCanal(conta, ++geracao)
    }

    fun desconectarCanal() {
        // The counter goes up before closing, so this socket's own onClosing is treated as stale
        // and does not reconnect.
        geracao++
        try { ws?.close(1000, null) } catch (e: Exception) {}
        ws = null
        contaConectada = ""
    }

    private fun abrirCanal(conta: String, minha: Int) {
        val endereco = base.replace("https://", "wss://").replace("http://", "ws://") +
            "/api/ao-vivo?robo=$ROBO&conta=${URLEncoder.encode(conta, "UTF-8")}"
        val req = Request.Builder().url(endereco)
            .addHeader("Authorization", "Bearer ${_sessao.value}")
            .build()
        _situacao.value = "Conectando à nuvem..."
        // The callbacks run on OkHttp threads; they only set StateFlow values or start coroutines.
        ws = cliente.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Clears the "connecting" text only if this socket is still the current one.
                if (minha == geracao) _situacao.value = ""
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (minha == geracao) tratar(lerJson(text))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close, so the closing handshake can finish.
                webSocket.close(1000, null)
                if (minha == geracao) {
                    // These server close codes get their own outcome; any other code falls through
                    // to the reconnect logic in caiu.
                    when (code) {
                        4401 -> esquecerSessao()
                        4403 -> _situacao.value = "Esta conta é outra. Ligue a conta certa da Deriv de novo."
                        4429 -> _situacao.value = "Já tem uma tela aberta desta conta. Feche a outra e tente de novo."
                    }
                }
                // Always called, because caiu itself filters out stale sockets and final codes.
                caiu(minha, conta, code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure passes code 0, which is not one of the final codes, so a current
                // socket always gets a retry.
                caiu(minha, conta, 0)
            }
        })
    }

    /**
     * Schedules one reconnect attempt for the current socket after reconectarEmMs. Repeated drops
     * chain further attempts through the callbacks of each new socket.
     */
    private fun caiu(minha: Int, conta: String, codigo: Int) {
        if (minha != geracao) return // já tem canal mais novo: ignora
        // Session, account and duplicate-screen codes are final: no retry, and the message already
        // set stays.
        if (codigo == 4401 || codigo == 4403 || codigo == 4429) return
        // caiu a internet: tenta de novo, devagar; o robô segue lá
        ws = null
        _situacao.value = "Sem conexão com a nuvem. Tentando de novo... (o robô continua operando lá)"
        escopo.launch {
            // The retry reuses the same generation number, so any disconnect or new connect made
            // during the delay cancels it.
            delay(reconectarEmMs)
            if (minha == geracao && _modoNuvem.value && _sessao.value.isNotEmpty()) {
                abrirCanal(conta, minha)
            }
        }
    }

    /**
     * Internal and writable, so code in the same module can change the 3-second delay.
     */
    internal var reconectarEmMs: Long = 3_000L

    /**
     * Picks the action from the "tipo" field; events with no tipo or an unknown tipo are ignored.
     */
    internal fun tratar(ev: JsonObject) {
        val tipo = texto(ev, "tipo") ?: return
        when (tipo) {
            "estado" -> {
                val rodando = bool(ev, "rodando")
                val msg = texto(ev, "mensagem").orEmpty()
                // Read before the update, so a change from running to stopped can be detected.
                val estavaRodando = _resumo.value.rodando
                // Only the state fields change; counters and balance keep their values until the
                // next "resumo" event.
                _resumo.value = _resumo.value.copy(
                    rodando = rodando,
                    finalizando = bool(ev, "finalizando"),
                    mensagem = msg,
                )
                // robô parado pelo próprio servidor (stop, limite de perdas,
                // erro): avisar como no robô do celular
                if (estavaRodando && !rodando && msg.isNotEmpty()) aviso.value = msg
            }
            "resumo" -> {
                // A "resumo" event with no "dados" object is ignored.
                val d = ev.get("dados")?.obj() ?: return
                _resumo.value = lerResumo(d)
            }
            "operacao" -> {
                val op = ev.get("operacao")?.obj()?.let(::lerOperacao) ?: return
                val lista = _operacoes.value.toMutableList()
                // Update by id: a known operation is replaced where it is, and a new one goes to
                // the front; then the list is cut to 200.
                val i = lista.indexOfFirst { it.id == op.id }
                if (i >= 0) lista[i] = op else lista.add(0, op)
                _operacoes.value = lista.take(200)
            }
            "assinatura" -> {
                val d = ev.get("dados")?.obj()
                val nova = lerAssinatura(d)
                val roboDoEvento = d?.let { texto(it, "robo") }
                // The plan is accepted when the event names no robot or names this one. Otherwise,
                // including when "dados" is missing, the plan is fetched again over HTTP.
                if (nova != null && (roboDoEvento == null || roboDoEvento == ROBO)) {
                    _assinatura.value = nova
                } else {
                    escopo.launch { atualizarAssinatura() }
                }
            }
            "operacoes" -> {
                // Replaces the whole list; elements that are not objects are skipped, and a
                // missing or non-array "lista" empties it.
                _operacoes.value = ev.get("lista")?.takeIf { it.isJsonArray }
                    ?.asJsonArray?.mapNotNull { it.obj()?.let(::lerOperacao) }
                    ?.take(200) ?: emptyList()
            }
        }
    }

    /**
     * Reads top-level status and balance, counters from "painel", and stake settings from
     * "config"; a missing "painel" gives zeros and false.
     */
    private fun lerResumo(d: JsonObject): Resumo {
        val p = d.get("painel")?.obj() ?: JsonObject()
        val cfg = d.get("config")?.obj()
        return Resumo(
            rodando = bool(d, "rodando"),
            finalizando = bool(d, "finalizando"),
            mensagem = texto(d, "mensagem").orEmpty(),
            lucro = numero(d, "lucro") ?: 0.0,
            ganhos = (numero(p, "ganhos_reais") ?: numero(d, "ganhos"))?.toInt() ?: 0,
            perdas = (numero(p, "perdas_reais") ?: numero(d, "perdas"))?.toInt() ?: 0,
            saldo = numero(d, "saldo") ?: 0.0,
            virtualLigado = bool(p, "virtual_ligado"),
            winVirtual = numero(p, "win_virtual_seguidos")?.toInt() ?: 0,
            lossVirtual = numero(p, "loss_virtual_seguidos")?.toInt() ?: 0,
            proximaDeVerdade = bool(p, "proxima_de_verdade"),
            valorInicial = cfg?.let { numero(it, "valor_inicial") },
            maxGale = cfg?.let { numero(it, "max_gale")?.toInt() },
            multiplicador = cfg?.let { numero(it, "multiplicador") },
        )
    }

    /** Operação vinda do servidor, no mesmo formato do histórico local. */
    fun lerOperacao(o: JsonObject): TradeOperation {
        // A missing status counts as an open operation, as does any value not listed.
        val situacao = texto(o, "situacao") ?: "aberta"
        val status = when (situacao) {
            "ganhou" -> OpStatus.WIN
            "perdeu" -> OpStatus.LOSS
            "cancelada" -> OpStatus.PARADA
            else -> OpStatus.OPEN
        }
        // The same value fills both stake and stakeAtual.
        val valor = numero(o, "valor") ?: 0.0
        // Only "DIGITEVEN" maps to PAR; every other type, including a missing one, becomes IMPAR.
        // An exit of "..." is shown as empty.
        return TradeOperation(
            id = texto(o, "id").orEmpty(),
            time = texto(o, "hora").orEmpty(),
            symbol = texto(o, "mercado").orEmpty(),
            account = if (bool(o, "virtual")) AccountType.VIRTUAL else AccountType.REAL,
            direction = if (texto(o, "tipo") == "DIGITEVEN") Estrategia.PAR else Estrategia.IMPAR,
            stake = valor,
            status = status,
            profit = numero(o, "lucro") ?: 0.0,
            gale = o.get("info")?.obj()?.let { numero(it, "gale") }?.toInt() ?: 0,
            stakeAtual = valor,
            contaVirtual = contaVirtual,
            saida = texto(o, "saida")?.takeIf { it != "..." }.orEmpty(),
            aviso = if (status == OpStatus.PARADA) "Cancelada ao parar." else "Na nuvem",
        )
    }

    // ---- leitura de campos tolerante ----

    private fun JsonElement.obj(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * Only primitive values are read, so a number comes back as its string form and an object or
     * array gives null.
     */
    internal fun texto(o: JsonObject, chave: String): String? =
        o.get(chave)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString

    /**
     * A primitive that cannot be read as a number throws, which this turns into null.
     */
    internal fun numero(o: JsonObject, chave: String): Double? = try {
        o.get(chave)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asDouble
    } catch (e: Exception) { null }

    /**
     * A missing, null, non-primitive or unreadable value gives false.
     */
    private fun bool(o: JsonObject, chave: String): Boolean = try {
        o.get(chave)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asBoolean ?: false
    } catch (e: Exception) { false }
}
