/*
 * Runs the headless SMS service and the transaction sender under Robolectric, with inputs taken
 * from system properties, and prints the outcome. The top-level helpers are shared with other
 * tests. One starts the service with a respond-via-message intent. One reads the last multipart
 * SMS from the shadow SmsManager. One writes the same preference that ApiKeyStorage reads.
 */
package org.priroto.messages

import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.services.HeadlessSmsSendService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LedgerServer
import unnamed.sendSignedTransaction

// Android's part, as the README's commands run it: starts the real code with -D values as input.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun sms() {
        respondViaMessage(System.getProperty("to"), System.getProperty("text"))
        println(lastSms()?.let { "SMS to ${it.destinationAddress}: ${it.parts}" } ?: "Nothing sent")
    }

    @Test
    fun ledger() {
        // The stub accepts only this key, and it is stored next, so the request passes
        // authorisation.
        val ledger = LedgerServer("example-key")
        storeApiKey("example-key")
        System.setProperty("ledger.url", ledger.url)
        val transaction = System.getProperty("transaction")
        println(sendSignedTransaction(RuntimeEnvironment.getApplication(), Json.decodeFromString(transaction), System.getProperty("key")))
        ledger.stop()
    }
}

fun respondViaMessage(data: String?, text: String?): HeadlessSmsSendService {
    val intent = Intent("android.intent.action.RESPOND_VIA_MESSAGE", data?.let(Uri::parse))
    if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
    // Calls create and then onStartCommand with flags 0 and start id 1, and returns the service
    // instance.
    return Robolectric.buildService(HeadlessSmsSendService::class.java, intent).create().startCommand(0, 1).get()
}

/**
 * Gives null when nothing was sent on the default SMS subscription.
 */
fun lastSms() = shadowOf(
    RuntimeEnvironment.getApplication().getSystemService(SmsManager::class.java)!!
        .createForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
).lastSentMultipartTextMessageParams

/**
 * Mode 0 is MODE_PRIVATE. Commit writes synchronously, and a null key removes the entry.
 */
fun storeApiKey(key: String?) = RuntimeEnvironment.getApplication().getSharedPreferences("api_key_storage", 0)
    .edit().putString("api_key", key).commit()
