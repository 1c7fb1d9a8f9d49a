/*
 * Turns a price quote into an even/odd trade decision. The price text is formatted with the
 * market's decimal places. Its digits must all share one parity. The trigger mode keeps or flips
 * that signal, and the result maps to a contract type. A trade is won by the parity of the exit
 * digit. Gale stake steps use two-decimal HALF_UP rounding and never drop below the minimum entry.
 * Nothing is stored, so every function depends only on its arguments.
 */
package com.velvania.parimpar

import kotlin.math.max
import kotlin.math.min

/**
 * SEQUENCIA: par→PAR, ímpar→ÍMPAR. Nos demais modos: inverte.
 */
object Estrategia {

    const val PAR = "PAR"
    const val IMPAR = "IMPAR"
    /**
     * Floor applied to the first stake and to every gale step in textoDoGale.
     */
    const val ENTRADA_MINIMA = 0.35

    // Mercados: id → nome exibido.
    val MERCADOS = listOf(
        "R_10" to "Volatilidade 10",
        "R_25" to "Volatilidade 25",
        "R_50" to "Volatilidade 50",
        "R_75" to "Volatilidade 75",
        "R_100" to "Volatilidade 100",
        "1HZ10V" to "Volatilidade 10 (1s)",
        "1HZ25V" to "Volatilidade 25 (1s)",
        "1HZ50V" to "Volatilidade 50 (1s)",
        "1HZ75V" to "Volatilidade 75 (1s)",
        "1HZ100V" to "Volatilidade 100 (1s)",
        "RDBEAR" to "Mercado de Baixa (Bear)",
        "RDBULL" to "Mercado de Alta (Bull)",
    )

    /**
     * Unknown symbols fall back to the raw symbol.
     */
    fun nomeDoMercado(simbolo: String): String =
        MERCADOS.firstOrNull { it.first == simbolo }?.second ?: simbolo

    /**
     * Casas decimais exibidas por mercado.
     * Bear/Bull usam 4; os "1HZ" (1 segundo) e os demais usam 2.
     */
    fun casasDecimais(simbolo: String): Int = when (simbolo) {
        "RDBEAR", "RDBULL" -> 4
        "R_10", "R_25" -> 3
        "R_50", "R_75" -> 4
        else -> 2
    }

    /**
     * Formata a cotação com o número de casas decimais informado (ponto como separador).
     */
    fun precoEmTexto(cotacao: Double, casas: Int): String =
        String.format(java.util.Locale.US, "%.${casas}f", cotacao)

    fun paridadeDoPreco(precoTexto: String): String? {
        // The decimal point and any other non-digit are dropped, so "1357.91" gives IMPAR and
        // "1234.56" gives null.
        val digitos = precoTexto.filter { it.isDigit() }.map { it.digitToInt() }
        // Text with no digits yields no signal instead of a vacuous match.
        if (digitos.isEmpty()) return null
        return when {
            digitos.all { it % 2 == 0 } -> PAR
            digitos.all { it % 2 == 1 } -> IMPAR
            else -> null
        }
    }

    /**
     * Outside SEQUENCIA, only PAR maps to IMPAR, and any other signal becomes PAR.
     */
    fun direcao(sinal: String, modo: TriggerMode): String =
        if (modo == TriggerMode.SEQUENCIA) sinal else (if (sinal == PAR) IMPAR else PAR)

    /**
     * Decide a ENTRADA (PAR ou ÍMPAR) para esta vela — ou null se não houver sinal.
     * O gatilho é a PARIDADE DE TODOS os dígitos da cotação (todos pares = PAR, todos
     * ímpares = ÍMPAR); se misturar par e ímpar, não entra.
     */
    fun entradaParaPreco(precoTexto: String, modo: TriggerMode): String? {
        // No uniform parity means no entry at all, whatever the mode.
        val sinal = paridadeDoPreco(precoTexto) ?: return null
        return direcao(sinal, modo)
    }

    /**
     * Anything other than PAR maps to DIGITODD.
     */
    fun tipoDeContrato(direcao: String): String = if (direcao == PAR) "DIGITEVEN" else "DIGITODD"

    /** Último dígito do PREÇO. */
    fun ultimoDigito(precoTexto: String): Int =
        precoTexto.last { it.isDigit() }.digitToInt()

    /**
     * For example, IMPAR wins with exit digit 7 and loses with 0.
     */
    fun ganhou(direcao: String, digitoSaida: Int): Boolean =
        if (direcao == PAR) digitoSaida % 2 == 0 else digitoSaida % 2 == 1

    /** Arredonda a 2 casas (HALF_UP). */
    fun round2(x: Double): Double =
        java.math.BigDecimal(x.toString()).setScale(2, java.math.RoundingMode.HALF_UP).toDouble()

    /** Próximo valor do gale: valor atual × multiplicador, arredondado a 2 casas. */
    fun valorDoGale(valorAtual: Double, multiplicador: Double): Double =
        round2(valorAtual * multiplicador)

    /** Texto da régua de gales. */
    fun textoDoGale(valorInicial: Double, gales: Int, multiplicador: Double): String {
        // A zero or negative gale count returns guidance text instead of a stake ladder.
        if (gales <= 0) {
            return "Gale: DESLIGADO (Gales = 0). Para ligar, pare o robô e coloque 1 ou mais em \"Gales\"."
        }
        // The starting stake is raised to the minimum first, so 0.20 becomes 0.35.
        var v = round2(max(valorInicial, ENTRADA_MINIMA))
        val valores = mutableListOf(v)
        // At most four steps are listed; 1.00 with multiplier 2 and 6 gales gives 1,00 → 2,00 →
        // 4,00 → 8,00 → 16,00 → ...
        for (i in 0 until min(gales, 4)) {
            v = max(valorDoGale(v, multiplicador), ENTRADA_MINIMA)
            valores.add(v)
        }
        // Values use a comma as the decimal separator.
        val lista = valores.joinToString(" → ") { String.format(java.util.Locale.US, "%.2f", it).replace('.', ',') }
        // The singular "vez" appears only when gales is exactly 1.
        return "Gale: até $gales ${if (gales == 1) "vez" else "vezes"} ($lista${if (gales > 4) " → ..." else ""})"
    }
}
