/*
 * The phone robot. It opens Deriv's socket for one account (a one-time address from the accounts
 * API), follows the balance and the ticks of every market in Estrategia.MERCADOS, and enters when
 * a quote's digits share one parity: a one-tick DIGITEVEN/DIGITODD contract on the account, or, in
 * virtual mode, a simulated entry judged by the next tick until the virtual targets are met. After
 * a loss the stake climbs the gale ladder. Stop win, stop loss and losses in a row stop it by
 * itself. All run state is guarded by this object's lock; socket callbacks carry a generation
 * number so that a closed socket cannot change anything.
 */
package com.velvania.parimpar

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velvania.parimpar.ui.dinheiro
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class TradingEngine {

    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()
    /** Mais nova primeiro. */
    private val _operations = MutableStateFlow<List<TradeOperation>>(emptyList())
    val operations: StateFlow<List<TradeOperation>> = _operations.asStateFlow()
    private val _balance = MutableStateFlow(0.0)
    val balance: StateFlow<Double> = _balance.asStateFlow()
    private val _totalProfit = MutableStateFlow(0.0)
    val totalProfit: StateFlow<Double> = _totalProfit.asStateFlow()
    private val _statusText = MutableStateFlow("")
    val statusText: StateFlow<String> = _statusText.asStateFlow()
    private val _virtualText = MutableStateFlow("")
    val virtualText: StateFlow<String> = _virtualText.asStateFlow()
    private val _ganhos = MutableStateFlow(0)
    val ganhos: StateFlow<Int> = _ganhos.asStateFlow()
    private val _perdas = MutableStateFlow(0)
    val perdas: StateFlow<Int> = _perdas.asStateFlow()
    /** Motivo da última parada ou recusa; some com limparAviso(). */
    private val _stopMessage = MutableStateFlow<String?>(null)
    val stopMessage: StateFlow<String?> = _stopMessage.asStateFlow()

    @Volatile var token = ""
    @Volatile var conta = ""
    @Volatile var contaEhVirtual = true
    /** Chamado sempre que o robô para (pelo usuário ou sozinho). */
    @Volatile var aoParar: () -> Unit = {}

    private val escopo = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val http = OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build()
    private val cliente = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val reconectarEmMs = 3_000L

    /** Operação aberta; contrato é o id da Deriv depois da compra (só nas entradas na conta). */
    private class Aberta(val op: TradeOperation, var contrato: Long? = null)

    private var cfg = BotConfig()
    private var ws: WebSocket? = null
    private var geracao = 0
    private var moeda = "USD"
    private var nivelGale = 0
    private var stakeAtual = 0.0
    private var perdasSeguidas = 0
    private var lucroNoInicio = 0.0
    private var winVirtual = 0
    private var lossVirtual = 0
    private var proximaDeVerdade = false
    private var aberta: Aberta? = null
    private var proximoId = 0

    fun avisar(msg: String) { _stopMessage.value = msg }

    fun limparAviso() { _stopMessage.value = null }

    /** A primeira configuração fora da faixa, com a mensagem para o usuário; null se está tudo certo. */
    fun erroDeConfiguracao(c: BotConfig): String? = when {
        c.stake < Estrategia.ENTRADA_MINIMA -> "A entrada mínima é ${dinheiro(Estrategia.ENTRADA_MINIMA)}."
        c.maxGale < 0 -> "Gales não pode ser negativo."
        c.mult <= 0.0 -> "O multiplicador precisa ser maior que zero."
        c.stopWin <= 0.0 -> "O stop win precisa ser maior que zero."
        c.stopLoss <= 0.0 -> "O stop loss precisa ser maior que zero."
        c.maxPerdasSeguidas < 1 -> "Perdas seguidas precisa ser 1 ou mais."
        c.virtualMode && (c.vwinTarget < 1 || c.vlossTarget < 1) ->
            "No modo virtual, ganhos e perdas simulados precisam ser 1 ou mais."
        else -> null
    }

    /** Liga o robô; false (com a mensagem em stopMessage) quando falta login ou a configuração está errada. */
    fun start(c: BotConfig): Boolean {
        if (token.isEmpty() || conta.isEmpty()) {
            avisar("Entre na sua conta da Deriv antes de ligar o robô.")
            return false
        }
        erroDeConfiguracao(c)?.let { avisar(it); return false }
        synchronized(this) {
            if (_isRunning.value) return true
            cfg = c
            perdasSeguidas = 0
            lucroNoInicio = _totalProfit.value
            voltarAoInicio()
            aberta = null
            _isRunning.value = true
            atualizarVirtual()
            conectar(++geracao)
        }
        return true
    }

    fun stop() = parar(null)

    fun limparResultados() = synchronized(this) {
        _operations.value = emptyList()
        _ganhos.value = 0
        _perdas.value = 0
        _totalProfit.value = 0.0
        lucroNoInicio = 0.0
    }

    // ---- conexão ----

    private fun conectar(minha: Int) {
        _statusText.value = "Conectando à Deriv..."
        escopo.launch {
            try {
                val pedido = Request.Builder()
                    .url("${LoginDeriv.api}/trading/v1/options/accounts/${URLEncoder.encode(conta, "UTF-8")}/otp")
                    .addHeader("Authorization", "Bearer $token")
                    .post(ByteArray(0).toRequestBody())
                    .build()
                val url = LoginDeriv.pedir(http, pedido, "A Deriv não aceitou o login desta conta. Entre na Deriv de novo.")
                    .getAsJsonObject("data").get("url").asString
                synchronized(this@TradingEngine) {
                    if (minha == geracao) ws = cliente.newWebSocket(Request.Builder().url(url).build(), Ouvinte(minha))
                }
            } catch (e: LoginDeriv.ErroLogin) {
                parar(e.message, minha)
            } catch (e: Exception) {
                caiu(minha)
            }
        }
    }

    private inner class Ouvinte(val minha: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@TradingEngine) {
            if (minha != geracao) return
            webSocket.send("""{"balance":1,"subscribe":1}""")
            Estrategia.MERCADOS.forEach { webSocket.send("""{"ticks":"${it.first}","subscribe":1}""") }
            aberta?.contrato?.let { acompanhar(webSocket, it) }
            _statusText.value = "Analisando os mercados..."
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val j = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { return }
            synchronized(this@TradingEngine) { if (minha == geracao && _isRunning.value) tratar(webSocket, j) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            caiu(minha)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = caiu(minha)
    }

    /** A conexão caiu com o robô ligado: tenta de novo, devagar. */
    private fun caiu(minha: Int) {
        synchronized(this) {
            if (minha != geracao || !_isRunning.value) return
            ws = null
            // A compra que ficou sem resposta não vai ter resultado.
            aberta?.takeIf { it.op.account == AccountType.REAL && it.contrato == null }?.let {
                marcar(it.op.copy(status = OpStatus.PARADA, aviso = "A conexão caiu antes da compra."))
                aberta = null
            }
            _statusText.value = "Sem conexão com a Deriv. Tentando de novo..."
            escopo.launch {
                delay(reconectarEmMs)
                synchronized(this@TradingEngine) { if (minha == geracao && _isRunning.value) conectar(minha) }
            }
        }
    }

    private fun acompanhar(webSocket: WebSocket, contrato: Long) =
        webSocket.send("""{"proposal_open_contract":1,"contract_id":$contrato,"subscribe":1}""")

    // ---- mensagens da Deriv ----

    private fun tratar(webSocket: WebSocket, j: JsonObject) {
        j.obj("error")?.let { erro ->
            val msg = Nuvem.texto(erro, "message") ?: "A Deriv recusou o pedido."
            val a = aberta
            if (Nuvem.texto(j, "msg_type") == "buy" && a != null) {
                marcar(a.op.copy(status = OpStatus.PARADA, aviso = msg))
                aberta = null
                parar("A Deriv recusou a entrada: $msg")
            } else _statusText.value = msg
            return
        }
        j.obj("balance")?.let { b ->
            Nuvem.numero(b, "balance")?.let { _balance.value = it }
            Nuvem.texto(b, "currency")?.let { moeda = it }
        }
        j.obj("tick")?.let { t ->
            val simbolo = Nuvem.texto(t, "symbol") ?: return
            aoTick(webSocket, simbolo, Nuvem.numero(t, "quote") ?: return)
        }
        j.obj("buy")?.let { b ->
            val a = aberta ?: return
            a.contrato = Nuvem.numero(b, "contract_id")?.toLong() ?: return
            Nuvem.numero(b, "balance_after")?.let { _balance.value = it }
            acompanhar(webSocket, a.contrato!!)
        }
        j.obj("proposal_open_contract")?.let { p ->
            val a = aberta ?: return
            if (a.contrato == null || Nuvem.numero(p, "contract_id")?.toLong() != a.contrato || Nuvem.numero(p, "is_sold") != 1.0) return
            val saida = Nuvem.numero(p, "exit_spot")?.let {
                Estrategia.ultimoDigito(Estrategia.precoEmTexto(it, Estrategia.casasDecimais(a.op.symbol))).toString()
            }.orEmpty()
            fecharNaConta(a, Nuvem.texto(p, "status") == "won", Nuvem.numero(p, "profit") ?: 0.0, saida)
        }
    }

    private fun aoTick(webSocket: WebSocket, simbolo: String, cotacao: Double) {
        val preco = Estrategia.precoEmTexto(cotacao, Estrategia.casasDecimais(simbolo))
        val a = aberta
        if (a != null) {
            // A entrada simulada é julgada pelo próximo tick do mesmo mercado.
            if (a.op.account == AccountType.VIRTUAL && a.op.symbol == simbolo) {
                fecharSimulada(a, Estrategia.ultimoDigito(preco))
            }
            return
        }
        val direcao = Estrategia.entradaParaPreco(preco, cfg.triggerMode) ?: return
        val simulada = cfg.virtualMode && !proximaDeVerdade
        val op = TradeOperation(
            id = (++proximoId).toString(),
            time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()),
            symbol = simbolo,
            account = if (simulada) AccountType.VIRTUAL else AccountType.REAL,
            direction = direcao,
            stake = cfg.stake,
            status = OpStatus.OPEN,
            gale = nivelGale,
            stakeAtual = stakeAtual,
            contaVirtual = contaEhVirtual,
        )
        aberta = Aberta(op)
        _operations.value = listOf(op) + _operations.value
        val mercado = Estrategia.nomeDoMercado(simbolo)
        if (simulada) {
            _statusText.value = "Entrada simulada em $mercado ($preco): $direcao"
            return
        }
        _statusText.value = "Entrada em $mercado ($preco): $direcao com ${dinheiro(stakeAtual)}"
        webSocket.send(JsonObject().apply {
            addProperty("buy", "1")
            addProperty("price", stakeAtual)
            add("parameters", JsonObject().apply {
                addProperty("contract_type", Estrategia.tipoDeContrato(direcao))
                addProperty("duration", 1)
                addProperty("duration_unit", "t")
                addProperty("basis", "stake")
                addProperty("amount", stakeAtual)
                addProperty("currency", moeda)
                addProperty("underlying_symbol", simbolo)
            })
        }.toString())
    }

    private fun fecharSimulada(a: Aberta, digito: Int) {
        val ganhou = Estrategia.ganhou(a.op.direction, digito)
        marcar(a.op.copy(status = if (ganhou) OpStatus.WIN else OpStatus.LOSS, saida = digito.toString()))
        aberta = null
        if (ganhou) { winVirtual++; lossVirtual = 0 } else { lossVirtual++; winVirtual = 0 }
        if (winVirtual >= cfg.vwinTarget || lossVirtual >= cfg.vlossTarget) proximaDeVerdade = true
        atualizarVirtual()
    }

    private fun fecharNaConta(a: Aberta, ganhou: Boolean, lucro: Double, saida: String) {
        marcar(a.op.copy(status = if (ganhou) OpStatus.WIN else OpStatus.LOSS, profit = lucro, saida = saida))
        aberta = null
        _totalProfit.value = Estrategia.round2(_totalProfit.value + lucro)
        if (ganhou) {
            _ganhos.value++
            perdasSeguidas = 0
            voltarAoInicio()
        } else {
            _perdas.value++
            perdasSeguidas++
            if (nivelGale < cfg.maxGale) {
                nivelGale++
                stakeAtual = max(Estrategia.valorDoGale(stakeAtual, cfg.mult), Estrategia.ENTRADA_MINIMA)
            } else voltarAoInicio()
        }
        atualizarVirtual()
        val lucroDaRodada = Estrategia.round2(_totalProfit.value - lucroNoInicio)
        when {
            lucroDaRodada >= cfg.stopWin ->
                parar("Stop win atingido: lucro de ${dinheiro(lucroDaRodada)}. O robô parou.")
            lucroDaRodada <= -cfg.stopLoss ->
                parar("Stop loss atingido: perda de ${dinheiro(-lucroDaRodada)}. O robô parou.")
            perdasSeguidas >= cfg.maxPerdasSeguidas ->
                parar("$perdasSeguidas perdas seguidas na conta. O robô parou.")
        }
    }

    /** Fim do ciclo (ganho ou fim dos gales): volta à entrada inicial e, no modo virtual, à simulação. */
    private fun voltarAoInicio() {
        nivelGale = 0
        stakeAtual = Estrategia.round2(cfg.stake)
        if (cfg.virtualMode) { proximaDeVerdade = false; winVirtual = 0; lossVirtual = 0 }
    }

    private fun atualizarVirtual() {
        _virtualText.value = Nuvem.Resumo(
            virtualLigado = cfg.virtualMode, winVirtual = winVirtual, lossVirtual = lossVirtual,
            proximaDeVerdade = proximaDeVerdade,
        ).textoVirtual()
    }

    private fun marcar(op: TradeOperation) {
        _operations.value = _operations.value.map { if (it.id == op.id) op else it }
    }

    /**
     * Para o robô: pelo usuário (motivo null) ou sozinho, com o motivo em stopMessage. A operação
     * aberta fica PARADA. Só vale para a conexão `minha` ainda atual.
     */
    private fun parar(motivo: String?, minha: Int = geracao) {
        synchronized(this) {
            if (!_isRunning.value || minha != geracao) return
            geracao++
            try { ws?.close(1000, null) } catch (e: Exception) {}
            ws = null
            aberta?.let { marcar(it.op.copy(status = OpStatus.PARADA, aviso = "Parado antes do resultado.")) }
            aberta = null
            _isRunning.value = false
            _statusText.value = motivo ?: "Robô parado."
            motivo?.let { avisar(it) }
        }
        aoParar()
    }

    private fun JsonObject.obj(chave: String): JsonObject? =
        get(chave)?.takeIf { it.isJsonObject }?.asJsonObject
}
