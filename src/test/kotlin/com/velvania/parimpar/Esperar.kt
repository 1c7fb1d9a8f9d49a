package com.velvania.parimpar

import org.robolectric.shadows.ShadowLooper

/** Roda a fila da thread principal até a condição valer (ou falha em 10 s). */
fun esperar(condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condicao()) return
        check(System.currentTimeMillis() < fim) { "Não aconteceu a tempo." }
        Thread.sleep(10)
    }
}

/** Entra colando o token, como na tela, e espera a conta conectada. */
fun entrar(vm: MainViewModel, token: String) {
    vm.entrarComCodigo(token)
    esperar { vm.conta.value.mensagem.startsWith("Conectado!") }
}
