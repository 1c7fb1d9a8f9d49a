/*
 * Foreground service that keeps the phone robot (Robo.motor) alive while it runs, with a
 * notification that shows the robot's status. MainViewModel starts it when the robot starts, and
 * the engine's aoParar stops it.
 */
package com.velvania.parimpar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BotService : Service() {

    private val escopo = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var vigia: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("robo", "Robô", NotificationManager.IMPORTANCE_LOW))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, aviso(Robo.motor.statusText.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else startForeground(1, aviso(Robo.motor.statusText.value))
        // O robô já parou (o sistema recriou o serviço, por exemplo): não fica nada em 2º plano.
        if (!Robo.motor.isRunning.value) stopSelf()
        else {
            vigia?.cancel()
            vigia = escopo.launch { Robo.motor.statusText.collect { nm.notify(1, aviso(it)) } }
        }
        return START_NOT_STICKY
    }

    private fun aviso(status: String): Notification = Notification.Builder(this, "robo")
        .setContentTitle("Robô Par Ímpar ligado")
        .setContentText(status)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .build()

    override fun onDestroy() {
        escopo.cancel()
        super.onDestroy()
    }
}
