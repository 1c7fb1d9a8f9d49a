/*
 * STAND-IN for Deriv on this machine, for runs and tests; it is not Deriv's code. Its sign-in is a
 * plain stand-in: the authorize page redirects to parimpar://login with a code bound to the PKCE
 * challenge, and the token endpoint gives a new user's token only for the matching verifier. Its
 * trading server is small but works: the accounts of a token (one demo, one real, with balances),
 * a socket per account behind a one-time address, the balance, ticks of every market in
 * Estrategia.MERCADOS (a random walk with each market's decimal places), and one-tick
 * DIGITEVEN/DIGITODD contracts that take the stake from the balance and settle on the next tick's
 * last digit, paying 95% on a win. It serves through okhttp's MockWebServer.
 */
package com.velvania.parimpar.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velvania.parimpar.Estrategia
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** JSON de pares; valores JsonElement, número, texto ou booleano. */
fun json(vararg pares: Pair<String, Any?>) = JsonObject().apply {
    pares.forEach { (k, v) ->
        when (v) {
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            null -> {}
            else -> addProperty(k, v.toString())
        }
    }
}

fun resposta(codigo: Int, corpo: JsonObject) =
    MockResponse().setResponseCode(codigo).setHeader("Content-Type", "application/json").setBody(corpo.toString())

fun lerCorpo(r: RecordedRequest): JsonObject =
    try { JsonParser.parseString(r.body.readUtf8()).asJsonObject } catch (e: Exception) { JsonObject() }

class DerivFalsa(
    /** Intervalo entre os ticks de cada mercado; 0: só os ticks dados por tick(). */
    private val intervaloMs: Long = 1000,
) {
    class Conta(val id: String, val demo: Boolean, @Volatile var saldo: Double)

    private class Contrato(val id: Long, val conta: Conta, val tipo: String, val simbolo: String, val valor: Double) {
        var vendido = false
        var ganhou = false
        var saida = 0.0
        var canal: Canal? = null
    }

    private val servidor = MockWebServer()
    val endereco: String get() = servidor.url("/").toString().trimEnd('/')
    private val contas = ConcurrentHashMap<String, List<Conta>>()
    private val codigos = ConcurrentHashMap<String, String>()
    private val otps = ConcurrentHashMap<String, Conta>()
    private val precos = ConcurrentHashMap<String, Double>()
    private val contratos = HashMap<Long, Contrato>()
    private val canais = CopyOnWriteArrayList<Canal>()
    private val aleatorio = Random()
    private var numero = 1000L
    private val agenda = Executors.newSingleThreadScheduledExecutor()

    fun contasDo(token: String?): List<Conta>? = token?.let { contas[it] }

    /** Um token de API, como o usuário cria no site: uma conta demo e uma real, com saldo. */
    @Synchronized fun novoToken(): String {
        // Tokens here carry no scopes, so any token may list accounts, get an OTP and trade.
        // Tokens created on Deriv's site are limited to the scopes chosen for them.
        val n = ++numero
        val token = "tok-" + UUID.randomUUID()
        contas[token] = listOf(Conta("VRTC$n", true, 10000.0), Conta("CR$n", false, 50.0))
        return token
    }

    fun iniciar(): DerivFalsa {
        // Cada mercado começa num nível cujos dígitos inteiros têm uma só paridade.
        Estrategia.MERCADOS.forEach { (s, _) ->
            val impar = aleatorio.nextBoolean()
            var nivel = 0.0
            repeat(4) { nivel = nivel * 10 + (if (impar) 1 + 2 * aleatorio.nextInt(5) else 2 + 2 * aleatorio.nextInt(4)) }
            precos[s] = nivel + aleatorio.nextDouble()
        }
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = atender(request)
        }
        servidor.start()
        if (intervaloMs > 0) agenda.scheduleAtFixedRate({
            Estrategia.MERCADOS.forEach { (s, _) ->
                val passo = (aleatorio.nextInt(101) - 50) * Math.pow(10.0, -Estrategia.casasDecimais(s).toDouble())
                tick(s, (precos[s] ?: 1000.0) + passo)
            }
        }, intervaloMs, intervaloMs, TimeUnit.MILLISECONDS)
        return this
    }

    fun parar() {
        agenda.shutdownNow()
        servidor.shutdown()
    }

    private fun erro(codigo: Int, tipo: String, msg: String) = resposta(codigo, json("error" to json("code" to tipo, "message" to msg)))

    private fun atender(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val caminho = url.encodedPath
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        return when {
            caminho == "/oauth2/auth" -> autorizar(url)
            caminho == "/oauth2/token" && r.method == "POST" -> trocar(r.body.readUtf8())
            caminho == "/trading/v1/options/accounts" -> contasDo(token)?.let { lista ->
                resposta(200, json("data" to JsonArray().apply {
                    // Every account is reported in USD here, while real Deriv accounts may hold
                    // other currencies.
                    lista.forEach { add(json("account_id" to it.id, "balance" to it.saldo, "currency" to "USD",
                        "account_type" to if (it.demo) "demo" else "real")) }
                }))
            } ?: erro(401, "InvalidToken", "Token inválido.")
            caminho.startsWith("/trading/v1/options/accounts/") && caminho.endsWith("/otp") && r.method == "POST" -> {
                val lista = contasDo(token) ?: return erro(401, "InvalidToken", "Token inválido.")
                val conta = lista.firstOrNull { it.id == url.pathSegments[4] }
                    ?: return erro(404, "AccountNotFound", "Conta desconhecida.")
                val otp = UUID.randomUUID().toString()
                otps[otp] = conta
                resposta(200, json("data" to json("url" to endereco.replace("http://", "ws://") + "/ws?otp=$otp")))
            }
            caminho == "/ws" -> otps.remove(url.queryParameter("otp"))?.let { MockResponse().withWebSocketUpgrade(Canal(it)) }
                ?: erro(401, "InvalidOTP", "Endereço vencido.")
            else -> erro(404, "NotFound", "Rota desconhecida.")
        }
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    /**
     * Answers the authorize request at once with a 302 to redirect_uri carrying a fresh code and
     * the given state. There is no sign-in or consent page, and client_id and redirect_uri only
     * have to be present. A real OAuth 2.0 authorization server, Deriv's included, has the user
     * sign in and checks client_id and redirect_uri against the registered app.
     */
    private fun autorizar(url: HttpUrl): MockResponse {
        val desafio = url.queryParameter("code_challenge")
        val retorno = url.queryParameter("redirect_uri")
        if (url.queryParameter("response_type") != "code" || url.queryParameter("code_challenge_method") != "S256" ||
            desafio.isNullOrEmpty() || retorno.isNullOrEmpty() || url.queryParameter("client_id").isNullOrEmpty()) {
            return erro(400, "invalid_request", "Pedido de login incompleto.")
        }
        val codigo = UUID.randomUUID().toString()
        codigos[codigo] = desafio
        val volta = HttpUrl.Builder().scheme("http").host("x").addQueryParameter("code", codigo)
            .addQueryParameter("state", url.queryParameter("state")).build().encodedQuery
        return MockResponse().setResponseCode(302).setHeader("Location", "$retorno?$volta")
    }

    /**
     * Codes never expire here, and the token request's client_id and redirect_uri are not read:
     * only grant_type, the one-time code and its PKCE verifier are checked. Under OAuth 2.0, codes
     * are short-lived, and the server checks that redirect_uri matches the one sent to the
     * authorize page.
     */
    private fun trocar(corpo: String): MockResponse {
        val f = corpo.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val desafio = f["code"]?.let { codigos.remove(it) }
        if (f["grant_type"] != "authorization_code" || desafio == null || s256(f["code_verifier"].orEmpty()) != desafio) {
            return resposta(400, json("error" to "invalid_grant", "error_description" to "Código inválido."))
        }
        return resposta(200, json("access_token" to novoToken(), "token_type" to "Bearer"))
    }

    /** Um novo tick: fecha os contratos abertos do mercado pelo último dígito e avisa quem assina. */
    @Synchronized fun tick(simbolo: String, cotacao: Double) {
        val texto = Estrategia.precoEmTexto(cotacao, Estrategia.casasDecimais(simbolo))
        val preco = texto.toDouble()
        precos[simbolo] = preco
        canais.filter { simbolo in it.ticks }.forEach {
            it.enviar(json("msg_type" to "tick", "tick" to json("symbol" to simbolo, "quote" to preco)))
        }
        val digito = texto.last().digitToInt()
        contratos.values.filter { !it.vendido && it.simbolo == simbolo }.forEach { c ->
            c.vendido = true
            c.saida = preco
            c.ganhou = (digito % 2 == 0) == (c.tipo == "DIGITEVEN")
            if (c.ganhou) c.conta.saldo = Estrategia.round2(c.conta.saldo + pagamento(c))
            c.canal?.enviar(estado(c))
            saldoMudou(c.conta)
        }
    }

    private fun pagamento(c: Contrato) = Estrategia.round2(c.valor * 1.95)

    private fun estado(c: Contrato) = json("msg_type" to "proposal_open_contract", "proposal_open_contract" to json(
        "contract_id" to c.id, "is_sold" to if (c.vendido) 1 else 0,
        "status" to if (!c.vendido) "open" else if (c.ganhou) "won" else "lost",
        "profit" to if (!c.vendido) 0.0 else if (c.ganhou) Estrategia.round2(pagamento(c) - c.valor) else -c.valor,
        "exit_spot" to if (c.vendido) c.saida else null,
    ))

    private fun saldoMudou(conta: Conta) = canais.filter { it.conta === conta && it.saldo }.forEach { it.enviarSaldo() }

    private inner class Canal(val conta: Conta) : WebSocketListener() {
        val ticks: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile var saldo = false
        private var ws: WebSocket? = null

        fun enviar(j: JsonObject) { ws?.send(j.toString()) }

        fun enviarSaldo() = enviar(json("msg_type" to "balance", "balance" to json(
            "balance" to conta.saldo, "currency" to "USD")))

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            canais.add(this)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { canais.remove(this); webSocket.close(1000, null) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { canais.remove(this) }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@DerivFalsa) {
            val p = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { JsonObject() }
            fun recusa(tipo: String, codigo: String, msg: String) =
                enviar(json("msg_type" to tipo, "error" to json("code" to codigo, "message" to msg)))
            when {
                p.has("balance") -> { saldo = true; enviarSaldo() }
                p.has("ticks") -> {
                    val s = p.get("ticks").asString
                    if (Estrategia.MERCADOS.none { it.first == s }) recusa("ticks", "InvalidSymbol", "Mercado desconhecido: $s.")
                    else ticks.add(s)
                }
                p.has("buy") -> comprar(p.getAsJsonObject("parameters") ?: JsonObject(), ::recusa)
                p.has("proposal_open_contract") -> {
                    val c = contratos[p.get("contract_id")?.asLong]?.takeIf { it.conta === conta }
                        ?: return recusa("proposal_open_contract", "ContractNotFound", "Contrato desconhecido.")
                    c.canal = this
                    enviar(estado(c))
                }
                else -> recusa("error", "UnrecognisedRequest", "Pedido desconhecido.")
            }
        }

        private fun comprar(pr: JsonObject, recusa: (String, String, String) -> Unit) {
            val tipo = pr.get("contract_type")?.asString
            val simbolo = pr.get("underlying_symbol")?.asString
            val valor = pr.get("amount")?.asDouble ?: 0.0
            when {
                tipo != "DIGITEVEN" && tipo != "DIGITODD" -> recusa("buy", "InvalidContractType", "Tipo de contrato desconhecido.")
                Estrategia.MERCADOS.none { it.first == simbolo } -> recusa("buy", "InvalidSymbol", "Mercado desconhecido.")
                pr.get("duration")?.asInt != 1 || pr.get("duration_unit")?.asString != "t" ->
                    recusa("buy", "InvalidDuration", "Só contratos de 1 tick.")
                valor < 0.35 -> recusa("buy", "ContractBuyValidationError", "A entrada mínima é 0.35.")
                // The stake has no upper limit here other than the balance, while real Deriv also
                // caps the stake per contract.
                valor > conta.saldo -> recusa("buy", "InsufficientBalance", "Saldo insuficiente.")
                else -> {
                    conta.saldo = Estrategia.round2(conta.saldo - valor)
                    val c = Contrato(++numero, conta, tipo, simbolo!!, valor)
                    contratos[c.id] = c
                    enviar(json("msg_type" to "buy", "buy" to json("contract_id" to c.id, "balance_after" to conta.saldo)))
                    saldoMudou(conta)
                }
            }
        }
    }
}
