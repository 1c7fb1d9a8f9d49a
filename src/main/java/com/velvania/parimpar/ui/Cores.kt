/*
 * Shared colours and money text of the screen.
 */
package com.velvania.parimpar.ui

import androidx.compose.ui.graphics.Color

val VERDE = Color(0xFF2E7D32)
val VERMELHO = Color(0xFFC62828)

/** Dinheiro com duas casas e vírgula, como em textoDoGale: 1.5 → "1,50". */
fun dinheiro(valor: Double): String = String.format(java.util.Locale.US, "%.2f", valor).replace('.', ',')
