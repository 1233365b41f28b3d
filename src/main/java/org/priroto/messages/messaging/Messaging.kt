/*
 * Sends one text as a multipart SMS to each address, using the SmsManager bound to the requested
 * subscription.
 */
package org.priroto.messages.messaging

import android.content.Context
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

// subId -1 is the default SMS subscription. No caller passes attachments yet.
fun Context.sendMessageCompat(text: String, addresses: List<String>, subId: Int, attachments: List<Uri>) {
    val subscriptionId = if (subId == -1) SubscriptionManager.getDefaultSmsSubscriptionId() else subId
    // The !! throws if no SmsManager service is available.
    val smsManager = getSystemService(SmsManager::class.java)!!.createForSubscriptionId(subscriptionId)
    // The text is split once, so every address receives the same parts.
    val parts = smsManager.divideMessage(text)
    for (address in addresses) {
        // With null sent and delivery intents, no per-recipient result comes back.
        smsManager.sendMultipartTextMessage(address, null, parts, null, null)
    }
}
