/*
 * Callable wrapper that forwards a click to the view model's limparAvisoNuvem.
 */
package com.velvania.parimpar.ui

import com.velvania.parimpar.MainViewModel

class LimparAvisoNuvemAction(private val viewModel: MainViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.limparAvisoNuvem()
    }
}
