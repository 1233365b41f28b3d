/*
 * Sends a text message when the system starts this service with an intent whose data is an sms:,
 * smsto:, mms: or mmsto: URI. The scheme is stripped from the URI and the rest is decoded into a
 * single recipient. The EXTRA_TEXT extra is sent through sendMessageCompat. The service cannot be
 * bound and stops itself after each start.
 */
package org.priroto.messages.services

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import org.priroto.messages.messaging.sendMessageCompat

class HeadlessSmsSendService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no intent there is nothing to send, and START_NOT_STICKY asks the system not to
        // recreate the service.
        if (intent == null) return START_NOT_STICKY
        try {
            // Prefixes are tried in order and at most one matches, e.g. "smsto:%2B123" becomes
            // "+123".
            val recipient =
                Uri.decode(
                    intent.dataString!!
                        .removePrefix("sms:")
                        .removePrefix("smsto:")
                        .removePrefix("mms:")
                        .removePrefix("mmsto:")
                        .trim()
                )
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (!text.isNullOrEmpty()) {
                sendMessageCompat(text, listOf(recipient), -1, emptyList())
            }
        } catch (ignored: Exception) {
        }
        // Stopping by startId leaves the service running if a newer start request has arrived
        // meanwhile.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
