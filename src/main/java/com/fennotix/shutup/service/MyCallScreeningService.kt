/*
 * Rejects incoming calls while a flag is set, leaving them out of the call log but letting the
 * system notify, and passes the caller's number to App.displayNotification. The flag is set by
 * start commands sent from the accessibility service and lives only in this instance, so it reads
 * false again if the service is recreated.
 */
package com.fennotix.shutup.service

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.TelecomManager
import androidx.annotation.RequiresApi
import com.fennotix.shutup.App

@RequiresApi(Build.VERSION_CODES.N)
class MyCallScreeningService : CallScreeningService() {
    companion object {
        const val ACTION_START_REJECT_CALLS = "action_start_reject_calls"
        const val ACTION_STOP_REJECT_CALLS = "action_stop_reject_calls"
    }

    private var shouldReject = false

    override fun onScreenCall(callDetails: Call.Details) {
        if (shouldReject) {
            respondToCall(
                    callDetails,
                    CallResponse.Builder()
                            .setDisallowCall(true)
                            .setRejectCall(true)
                            .setSkipCallLog(true)
                            .setSkipNotification(false)
                            .build()
            )
            // A tel: Uri gives its number through schemeSpecificPart; a missing or non-Uri extra
            // yields "".
            val phoneNumber = callDetails.intentExtras.get(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS)
            App.displayNotification(this, ((phoneNumber as? Uri)?.schemeSpecificPart ?: ""))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action leaves the flag unchanged.
        when (intent?.action) {
            ACTION_START_REJECT_CALLS -> shouldReject = true
            ACTION_STOP_REJECT_CALLS -> shouldReject = false
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
