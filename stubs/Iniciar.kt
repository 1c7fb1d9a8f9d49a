/*
 * The app's start on this machine, where Android is hosted by Robolectric: starts the Deriv and
 * cloud stand-ins, points the app's address settings at them, opens MainActivity as the launcher
 * does, and saves its screen to target/tela.png. Run it with: mvn -q test -Dtest=Iniciar
 */
package com.velvania.parimpar.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.velvania.parimpar.LoginDeriv
import com.velvania.parimpar.MainActivity
import com.velvania.parimpar.Nuvem
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar {
    @Test
    fun iniciar() {
        val deriv = DerivFalsa().iniciar()
        val nuvem = NuvemFalsa(deriv).iniciar()
        LoginDeriv.auth = deriv.endereco
        LoginDeriv.api = deriv.endereco
        Nuvem.base = nuvem.endereco
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val raiz = tela.window.decorView
        val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        File("target/tela.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity aberta; tela em target/tela.png. Token da Deriv (stand-in) para colar: ${deriv.novoToken()}")
        nuvem.parar()
        deriv.parar()
    }
}
