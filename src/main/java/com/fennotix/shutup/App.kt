package com.fennotix.shutup

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class App : Application() {
    companion object {
        const val CHANNEL_ID = "app_channel_id"

        /**
         * Tells the user that a call from phoneNumber was rejected; one notification per number.
         */
        fun displayNotification(context: Context, phoneNumber: String) {
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_security_white_18)
                .setContentTitle(context.getString(R.string.blocked_call, phoneNumber))
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(context).notify(phoneNumber.hashCode(), notification)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Every notification of the app is posted quietly on this one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
}
