/*
 * The robot's settings, edited on the screen, saved by ConfigRepository and sent to the cloud by
 * Nuvem.configParaServidor. The defaults pass TradingEngine.erroDeConfiguracao.
 */
package com.velvania.parimpar

data class BotConfig(
    val triggerMode: TriggerMode = TriggerMode.SEQUENCIA,
    val virtualMode: Boolean = false,
    val vwinTarget: Int = 2,          // ganhos simulados seguidos até entrar na conta
    val vlossTarget: Int = 2,         // perdas simuladas seguidas até entrar na conta
    val stake: Double = Estrategia.ENTRADA_MINIMA,
    val maxGale: Int = 2,
    val mult: Double = 2.1,
    val stopWin: Double = 5.0,
    val stopLoss: Double = 10.0,
    val maxPerdasSeguidas: Int = 5,
)
