/*
 * Lays out the summary card body: a running or stopped badge, balance and profit on one row, the
 * win and loss count, then optional status, strategy and virtual lines. Colours signal state: the
 * badge follows isRunning, and profit follows its sign. The strategy and virtual lines appear only
 * while running.
 */
package com.velvania.parimpar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvania.parimpar.Estrategia

/** Conteúdo do card de resumo (status, saldo, lucro e estratégia). */
@Composable
fun ColumnScope.ResumoConteudo(
    isRunning: Boolean,
    ganhos: Int,
    perdas: Int,
    statusText: String,
    galeValor: Double,
    galeVezes: Int,
    galeMult: Double,
    virtualText: String,
    nuvem: State<Boolean>,
    balance: Double,
    totalProfit: Double
) {
    Column(Modifier.padding(16.dp)) {
        val corDoStatus = if (isRunning) VERDE else VERMELHO
        // The cloud suffix comes from nuvem's value, read during composition, so a change to it
        // recomposes the badge; for example, running with nuvem true yields ROBÔ LIGADO NA NUVEM
        // ☁.
        val selo = (if (isRunning) "ROBÔ LIGADO" else "ROBÔ PARADO") +
                if (nuvem.value) " NA NUVEM ☁" else ""
        Text(selo, color = corDoStatus, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text("Saldo: ${dinheiro(balance)}", style = MaterialTheme.typography.bodyLarge)
            Text("Lucro: ${dinheiro(totalProfit)}",
                color = if (totalProfit >= 0) VERDE else VERMELHO,
                style = MaterialTheme.typography.bodyLarge)
        }
        Text("Na conta: $ganhos ganho(s) · $perdas perda(s)", style = MaterialTheme.typography.bodyMedium)
        // An empty status string drops both the text and its spacer.
        if (statusText.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(statusText, style = MaterialTheme.typography.bodySmall, color = Color.DarkGray)
        }
        if (isRunning) {
            Text(Estrategia.textoDoGale(galeValor, galeVezes, galeMult),
                style = MaterialTheme.typography.bodySmall,
                color = if (galeVezes > 0) Color.DarkGray else VERMELHO,
                fontWeight = FontWeight.Bold)
        }
        // Both conditions are needed, so virtualText stays hidden while stopped even if it is
        // non-empty.
        if (isRunning && virtualText.isNotEmpty()) {
            Text(virtualText, style = MaterialTheme.typography.bodySmall,
                color = Color.DarkGray)
        }
    }
}
