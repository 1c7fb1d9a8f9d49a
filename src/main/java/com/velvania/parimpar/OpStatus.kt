package com.velvania.parimpar

/** Situação de uma operação: aberta, ganha, perdida ou parada antes do resultado. */
enum class OpStatus { OPEN, WIN, LOSS, PARADA }
