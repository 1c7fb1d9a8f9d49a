package com.velvania.parimpar

/** VIRTUAL: entrada simulada (não vai para a conta); REAL: entrada enviada à conta. */
enum class AccountType { VIRTUAL, REAL }
