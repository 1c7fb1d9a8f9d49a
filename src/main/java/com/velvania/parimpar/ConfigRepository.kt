/*
 * Keeps the robot's settings and the Deriv login (token, account list, chosen account and the
 * pending browser login) in SharedPreferences, as Nuvem keeps its own.
 */
package com.velvania.parimpar

import android.content.Context

class ConfigRepository(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** Sem nada guardado (instalação nova), devolve os padrões de BotConfig. */
    fun load(): BotConfig {
        val p = BotConfig()
        return BotConfig(
            triggerMode = TriggerMode.values().firstOrNull { it.name == prefs.getString("modo", null) } ?: p.triggerMode,
            virtualMode = prefs.getBoolean("modo_virtual", p.virtualMode),
            vwinTarget = prefs.getInt("win_virtual", p.vwinTarget),
            vlossTarget = prefs.getInt("loss_virtual", p.vlossTarget),
            stake = numero("valor_inicial", p.stake),
            maxGale = prefs.getInt("max_gale", p.maxGale),
            mult = numero("multiplicador", p.mult),
            stopWin = numero("stop_win", p.stopWin),
            stopLoss = numero("stop_loss", p.stopLoss),
            maxPerdasSeguidas = prefs.getInt("max_perdas_seguidas", p.maxPerdasSeguidas),
        )
    }

    fun save(c: BotConfig) {
        prefs.edit()
            .putString("modo", c.triggerMode.name)
            .putBoolean("modo_virtual", c.virtualMode)
            .putInt("win_virtual", c.vwinTarget)
            .putInt("loss_virtual", c.vlossTarget)
            .putString("valor_inicial", c.stake.toString())
            .putInt("max_gale", c.maxGale)
            .putString("multiplicador", c.mult.toString())
            .putString("stop_win", c.stopWin.toString())
            .putString("stop_loss", c.stopLoss.toString())
            .putInt("max_perdas_seguidas", c.maxPerdasSeguidas)
            .apply()
    }

    private fun numero(chave: String, padrao: Double) = prefs.getString(chave, null)?.toDoubleOrNull() ?: padrao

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
