/*
 * The call monitor that setup starts on its way to the desk. It stays running once started and
 * offers no binding; what it listens to for incoming calls is not part of this app yet.
 */
package com.minenex.swaves

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class SWavesCallService : Service() {

    companion object {
        fun startMonitor(context: Context) {
            context.startService(Intent(context, SWavesCallService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
