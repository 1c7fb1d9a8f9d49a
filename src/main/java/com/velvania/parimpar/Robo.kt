package com.velvania.parimpar

/** O motor compartilhado pela tela (MainViewModel) e pelo serviço em 2º plano (BotService). */
object Robo {
    val motor = TradingEngine()
}
