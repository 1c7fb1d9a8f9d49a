/*
 * Immutable snapshot of account screen state: connection, selected account, known accounts with
 * flags, progress and status message.
 */
package com.velvania.parimpar

data class EstadoConta(
    val conectada: Boolean = false,
    val conta: String = "",
    val virtual: Boolean = true,
    val contas: List<Pair<String, Boolean>> = emptyList(),
    val carregando: Boolean = false,
    val esperandoNavegador: Boolean = false,
    val mensagem: String = "",
    val mensagemBoa: Boolean = false,
)
