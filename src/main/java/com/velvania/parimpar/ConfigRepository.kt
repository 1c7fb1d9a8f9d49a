/*
 * Keeps the robot's settings and the Deriv login (token, account list, chosen account and the
 * pending browser login) in SharedPreferences, as Nuvem keeps its own.
 */
package com.velvania.parimpar

import android.content.Context
import com.google.gson.Gson

class ConfigRepository(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** Sem nada guardado (instalação nova), devolve os padrões de BotConfig. */
    fun load(): BotConfig =
        try { Gson().fromJson(prefs.getString("robo", null), BotConfig::class.java) } catch (e: Exception) { null } ?: BotConfig()

    fun save(c: BotConfig) = prefs.edit().putString("robo", Gson().toJson(c)).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    /** A lista de contas como a Deriv mandou (JSON). */
    var contasJson: String
        get() = prefs.getString("contas", "") ?: ""
        set(v) = prefs.edit().putString("contas", v).apply()

    /** Número da conta escolhida. */
    var conta: String
        get() = prefs.getString("conta", "") ?: ""
        set(v) = prefs.edit().putString("conta", v).apply()

    fun guardarLoginPendente(verifier: String, state: String) {
        prefs.edit().putString("pkce_verifier", verifier).putString("pkce_state", state).apply()
    }

    /** (verifier, state) do login aberto no navegador; strings vazias quando não há. */
    fun loginPendente(): Pair<String, String> =
        (prefs.getString("pkce_verifier", "") ?: "") to (prefs.getString("pkce_state", "") ?: "")

    fun esquecerLoginPendente() {
        prefs.edit().remove("pkce_verifier").remove("pkce_state").apply()
    }

    /** Esquece o login (token, contas, conta, login pendente); a configuração do robô fica. */
    fun sair() {
        prefs.edit().remove("token").remove("contas").remove("conta")
            .remove("pkce_verifier").remove("pkce_state").apply()
    }
}
