/*
 * Enumerates the two candle-pattern modes used for automatic triggering.
 */
package com.velvania.parimpar

/**
 * Modo de disparo automático.
 *
 * - SEQUENCIA: padrão por sequências de velas
 * - REVERSAO: padrão de reversão de tendência
 */
enum class TriggerMode {
    SEQUENCIA,
    REVERSAO
}
