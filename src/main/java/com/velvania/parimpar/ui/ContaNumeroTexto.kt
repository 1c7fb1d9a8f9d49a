/*
 * Renders an account entry, labelled virtual or real, bold only when it is the active account.
 */
package com.velvania.parimpar.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.velvania.parimpar.EstadoConta

/** Texto "🎓 Virtual, treino (NUMERO)" / "💰 Real, dinheiro de verdade (NUMERO)"
 *  em negrito se o número for o da conta ativa. */
@Composable
fun ContaNumeroTexto(virtual: Boolean, numero: String, conta: EstadoConta) {
    val rotulo = if (virtual) "🎓 Virtual, treino ($numero)"
                 else "💰 Real, dinheiro de verdade ($numero)"
    Text(
        rotulo,
        fontWeight = if (numero == conta.conta) FontWeight.Bold else FontWeight.Normal
    )
}
