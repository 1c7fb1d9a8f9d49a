/*
 * Deriv sign-in: OAuth2 with PKCE in the browser (authorize, then the code exchanged for a token),
 * the account list of a token, and the rules that pick an account from that list. The addresses
 * are settings (VELVANIA_DERIV_AUTH, VELVANIA_DERIV_API), as VELVANIA_NUVEM is for Nuvem.
 */
package com.velvania.parimpar

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object LoginDeriv {

    var auth: String = System.getenv("VELVANIA_DERIV_AUTH")?.takeIf { it.isNotBlank() }?.trimEnd('/')
        ?: "https://auth.deriv.com"
    var api: String = System.getenv("VELVANIA_DERIV_API")?.takeIf { it.isNotBlank() }?.trimEnd('/')
        ?: "https://api.derivws.com"
    /** Identificação do app na Deriv (client_id). */
    var appId: String = System.getenv("VELVANIA_DERIV_APP")?.takeIf { it.isNotBlank() } ?: "parimpar"
    const val RETORNO = "parimpar://login"

    class ErroLogin(message: String) : Exception(message)

    private val aleatorio = SecureRandom()

    private fun base64Url(bytes: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun aleatorios(n: Int) = base64Url(ByteArray(n).also { aleatorio.nextBytes(it) })

    fun novoVerifier(): String = aleatorios(32)

    fun novoState(): String = aleatorios(16)

    /** PKCE S256: base64url, sem "=", do SHA-256 do verifier. */
    fun desafio(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    fun enderecoAutorizacao(desafio: String, state: String): String {
        fun c(v: String) = URLEncoder.encode(v, "UTF-8")
        return "$auth/oauth2/auth?response_type=code&client_id=${c(appId)}&redirect_uri=${c(RETORNO)}" +
            "&scope=trade&state=${c(state)}&code_challenge=${c(desafio)}&code_challenge_method=S256"
    }

    fun stateConfere(state: String?, esperado: String): Boolean =
        !state.isNullOrEmpty() && state == esperado

    /** Troca o código do retorno pelo token de acesso. */
    fun trocarCodigo(http: OkHttpClient, codigo: String, verifier: String): String {
        val corpo = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", codigo)
            .add("redirect_uri", RETORNO)
            .add("client_id", appId)
            .add("code_verifier", verifier)
            .build()
        val j = pedir(http, Request.Builder().url("$auth/oauth2/token").post(corpo).build(),
            "A Deriv não aceitou esse login. Toque em \"Entrar na Deriv\" de novo.")
        return Nuvem.texto(j, "access_token")?.takeIf { it.isNotEmpty() }
            ?: throw ErroLogin("A Deriv não mandou o acesso. Toque em \"Entrar na Deriv\" de novo.")
    }

    /** Lista de contas do token, como texto JSON (guardada como contasJson). */
    fun buscarContas(http: OkHttpClient, token: String): String {
        val pedido = Request.Builder().url("$api/trading/v1/options/accounts")
            .addHeader("Authorization", "Bearer $token").build()
        return pedir(http, pedido, "A Deriv não aceitou esse código de acesso (token).").toString()
    }

    /** Resposta em JSON; uma recusa (4xx) vira ErroLogin, uma falha do servidor vira IOException. */
    internal fun pedir(http: OkHttpClient, pedido: Request, recusa: String): JsonObject =
        http.newCall(pedido).execute().use { r ->
            val texto = r.body?.string().orEmpty()
            if (r.code in 400..499) throw ErroLogin(recusa)
            if (!r.isSuccessful) throw IOException("A Deriv respondeu ${r.code}.")
            lerObjeto(texto) ?: throw IOException("A Deriv respondeu algo estranho.")
        }

    private fun lerObjeto(texto: String): JsonObject? = try {
        JsonParser.parseString(texto).takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: Exception) { null }

    /** Contas (account_id → é demo) na ordem da Deriv; JSON estragado ou vazio dá nenhuma. */
    private fun contas(json: String): List<Pair<String, Boolean>> =
        lerObjeto(json)?.get("data")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
            val o = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = Nuvem.texto(o, "account_id") ?: return@mapNotNull null
            id to (Nuvem.texto(o, "account_type") == "demo")
        } ?: emptyList()

    fun idsDasContas(json: String): List<String> = contas(json).map { it.first }

    /** Uma conta que não está na lista conta como virtual (treino). */
    fun ehVirtual(id: String, json: String): Boolean =
        contas(json).firstOrNull { it.first == id }?.second ?: true

    /** A primeira conta virtual; sem virtual, a primeira; sem contas, "". */
    fun contaPadrao(json: String): String {
        val lista = contas(json)
        return (lista.firstOrNull { it.second } ?: lista.firstOrNull())?.first ?: ""
    }

    /** Com o robô ligado fica a conta salva; senão a salva, se ainda existe, ou a padrão. */
    fun contaAoAbrir(json: String, salva: String, roboLigado: Boolean): String = when {
        roboLigado -> salva
        salva.isNotEmpty() && salva in idsDasContas(json) -> salva
        else -> contaPadrao(json)
    }
}
