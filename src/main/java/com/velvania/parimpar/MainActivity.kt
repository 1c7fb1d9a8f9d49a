/*
 * The app's start: shows the screen (ui.TelaPrincipal) and hands Deriv's login return
 * (parimpar://login?code=…&state=…) to the view model.
 */
package com.velvania.parimpar

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.velvania.parimpar.ui.TelaPrincipal

class MainActivity : ComponentActivity() {

    /** A mesma instância que viewModel() dá à tela. */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TelaPrincipal() }
        // Recriada (ao girar a tela), a intent é a mesma e o login já foi usado.
        if (savedInstanceState == null) vm.receberRetorno(intent?.data)
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        vm.receberRetorno(intent.data)
    }

    override fun onRestart() {
        super.onRestart()
        vm.aoVoltar()
    }
}
