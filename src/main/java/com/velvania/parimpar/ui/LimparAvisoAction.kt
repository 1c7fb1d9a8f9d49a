/*
 * Callable wrapper passing a click straight to the view model's limparAviso.
 */
package com.velvania.parimpar.ui

import com.velvania.parimpar.MainViewModel

class LimparAvisoAction(private val viewModel: MainViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.limparAviso()
    }
}
