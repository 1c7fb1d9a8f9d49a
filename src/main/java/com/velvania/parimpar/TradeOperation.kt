package com.velvania.parimpar

/**
 * Uma operação de trading.
 */
data class TradeOperation(
    val id: String,
    val time: String,
    val symbol: String,
    val account: AccountType,
    val direction: String,
    val stake: Double,        // entrada normal
    val status: OpStatus,
    val profit: Double = 0.0, // lucro desta operação
    val gale: Int = 0,        // nível de Gale
    val stakeAtual: Double = stake, // stake deste nível
    val contaVirtual: Boolean = true, // true = conta virtual; false = conta real
    val saida: String = "",
    val aviso: String = ""
)
