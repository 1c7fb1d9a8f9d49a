/*
 * STAND-IN for the cloud server that Nuvem talks to, on this machine, for runs and tests; it is
 * not that server's code. It answers the routes and sends the live events that Nuvem uses: a
 * session for a token that the Deriv stand-in knows, the plan, the payment address, start, stop
 * and reset of the robot of an account, and the live channel (resumo, operacoes, estado). No robot
 * runs here: it keeps the state that the routes set and reports it. Payment is billing: the plan is
 * always unpaid (pago() is false), so a start is refused; only a test may override pago().
 */
package com.velvania.parimpar.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

open class NuvemFalsa(private val deriv: DerivFalsa) {

    private class Robo {
        var rodando = false
        var mensagem = ""
        var config: JsonObject? = null
        var lucro = 0.0
        var ganhos = 0
        var perdas = 0
    }

    private val servidor = MockWebServer()
    val endereco: String get() = servidor.url("/").toString().trimEnd('/')
    private val sessoes = ConcurrentHashMap<String, String>()
    private val robos = ConcurrentHashMap<String, Robo>()
    private val canais = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()

    /** Cobrança: sempre sem pagamento aqui. */
    open fun pago(token: String): Boolean = false

    fun iniciar(): NuvemFalsa {
        servidor.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@NuvemFalsa) { atender(request) }
        }
        servidor.start()
        return this
    }

    fun parar() = servidor.shutdown()

    /** Canais ao vivo abertos desta conta. */
    fun canaisAbertos(conta: String) = canais[conta]?.size ?: 0

    private fun erro(codigo: Int, msg: String) = resposta(codigo, json("erro" to msg))

    private fun plano(token: String) = pago(token).let { ativa ->
        json("robo" to "decoder", "ativa" to ativa, "texto" to "Nuvem do Par Ímpar Decoder: R$ 9,90 por 30 dias",
            "assinatura_ate" to if (ativa) "30 dias" else "", "dias_restantes" to if (ativa) 30 else 0,
            "pagamento_disponivel" to true)
    }

    private fun atender(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val caminho = url.pathSegments
        if (url.encodedPath == "/api/entrar" && r.method == "POST") {
            val token = lerCorpo(r).get("token")?.asString
            if (deriv.contasDo(token) == null) return erro(401, "A Deriv não aceitou o login.")
            val sessao = UUID.randomUUID().toString()
            sessoes[sessao] = token!!
            return resposta(200, json("sessao" to sessao, "assinaturas" to json("decoder" to plano(token))))
        }
        val sessao = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val token = sessoes[sessao]
        if (url.encodedPath == "/api/ao-vivo") {
            return MockResponse().withWebSocketUpgrade(Canal(token, url.queryParameter("conta").orEmpty()))
        }
        token ?: return erro(401, "Sessão vencida.")
        return when {
            url.encodedPath == "/api/assinatura" -> plano(token).let { resposta(200, it) }
            url.encodedPath == "/api/assinatura/pagar" ->
                resposta(200, json("endereco" to "https://pagamento.invalid/decoder?sessao=$sessao"))
            caminho.size == 5 && caminho[1] == "robo" && caminho[2] == "decoder" && r.method == "POST" -> {
                val conta = caminho[3]
                if (deriv.contasDo(token)!!.none { it.id == conta }) return erro(403, "Esta conta não é do seu login.")
                val robo = robos.getOrPut(conta) { Robo() }
                when (caminho[4]) {
                    "iniciar" -> when {
                        robo.rodando -> recusa("O robô já está ligado na nuvem.")
                        !pago(token) -> recusa("A nuvem está sem assinatura ativa. Toque em \"Assinar\".")
                        else -> {
                            robo.rodando = true
                            robo.mensagem = "Robô ligado na nuvem."
                            robo.config = lerCorpo(r).getAsJsonObject("config")
                            mudou(conta)
                            resposta(200, json("ok" to true))
                        }
                    }
                    "parar" -> {
                        robo.rodando = false
                        robo.mensagem = ""
                        mudou(conta)
                        resposta(200, json("ok" to true))
                    }
                    "zerar" -> if (robo.rodando) recusa("Pare o robô antes de limpar.") else {
                        robo.lucro = 0.0; robo.ganhos = 0; robo.perdas = 0
                        enviar(conta, resumo(conta))
                        enviar(conta, json("tipo" to "operacoes", "lista" to JsonArray()))
                        resposta(200, json("ok" to true))
                    }
                    else -> erro(404, "Rota desconhecida.")
                }
            }
            else -> erro(404, "Rota desconhecida.")
        }
    }

    private fun recusa(msg: String) = resposta(200, json("ok" to false, "mensagem" to msg))

    private fun mudou(conta: String) {
        val robo = robos.getValue(conta)
        enviar(conta, json("tipo" to "estado", "rodando" to robo.rodando, "finalizando" to false, "mensagem" to robo.mensagem))
        enviar(conta, resumo(conta))
    }

    private fun enviar(conta: String, ev: JsonObject) = canais[conta]?.forEach { it.send(ev.toString()) }

    private fun resumo(conta: String): JsonObject {
        val robo = robos.getOrPut(conta) { Robo() }
        val c = robo.config
        val saldo = sessoes.values.firstNotNullOfOrNull { t -> deriv.contasDo(t)?.firstOrNull { it.id == conta } }?.saldo ?: 0.0
        return json("tipo" to "resumo", "dados" to json(
            "rodando" to robo.rodando, "finalizando" to false, "mensagem" to robo.mensagem,
            "lucro" to robo.lucro, "saldo" to saldo, "ganhos" to robo.ganhos, "perdas" to robo.perdas,
            "painel" to json("ganhos_reais" to robo.ganhos, "perdas_reais" to robo.perdas,
                "virtual_ligado" to (c?.get("modo_virtual")?.asBoolean ?: false),
                "win_virtual_seguidos" to 0, "loss_virtual_seguidos" to 0, "proxima_de_verdade" to false),
            "config" to c?.let { json("valor_inicial" to it.get("valor_inicial"), "max_gale" to it.get("max_gale"),
                "multiplicador" to it.get("multiplicador")) },
        ))
    }

    /** Canal ao vivo de uma conta; 4401 sem sessão, 4403 para conta de outro login. */
    private inner class Canal(val token: String?, val conta: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@NuvemFalsa) {
                when {
                    token == null -> webSocket.close(4401, "Sessão vencida.")
                    deriv.contasDo(token)!!.none { it.id == conta } -> webSocket.close(4403, "Conta de outro login.")
                    else -> {
                        canais.getOrPut(conta) { CopyOnWriteArrayList() }.add(webSocket)
                        webSocket.send(resumo(conta).toString())
                        webSocket.send(json("tipo" to "operacoes", "lista" to JsonArray()).toString())
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            canais[conta]?.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { canais[conta]?.remove(webSocket) }
    }
}
