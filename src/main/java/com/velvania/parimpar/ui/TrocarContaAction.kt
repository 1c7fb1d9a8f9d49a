/*
 * Account menu item click action that closes the menu and switches account.
 */
package com.velvania.parimpar.ui

import androidx.compose.runtime.MutableState
import com.velvania.parimpar.EstadoConta
import com.velvania.parimpar.MainViewModel

class TrocarContaAction(
    private val numero: String,
    private val conta: EstadoConta,
    private val viewModel: MainViewModel,
    private val menuContas: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        menuContas.value = false
        // Choosing the current account just closes the menu without calling trocarConta.
        if (numero != conta.conta) viewModel.trocarConta(numero)
    }
}
