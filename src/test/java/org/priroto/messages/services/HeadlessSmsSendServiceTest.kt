/*
 * Checks under Robolectric that the headless service decodes the recipient from the intent URI and
 * sends the whole text in parts, and that bad input sends nothing.
 */
package org.priroto.messages.services

import android.app.Service
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.lastSms
import org.priroto.messages.respondViaMessage
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeadlessSmsSendServiceTest {
    @Test
    fun sendsTheTextInPartsToTheDecodedNumber() {
        val text = "Estou em reunião, ligo depois. ".repeat(8)
        // %2B and %20 decode to a plus sign and spaces, so the address keeps its formatting.
        respondViaMessage("smsto:%2B55%2011%2098765-4321", text)
        assertEquals("+55 11 98765-4321", lastSms().destinationAddress)
        // The text is 248 characters long and is expected to split into four parts that rejoin
        // exactly.
        assertEquals(4, lastSms().parts.size)
        assertEquals(text, lastSms().parts.joinToString(""))
    }

    @Test
    fun errorPathsSendNothing() {
        assertEquals(Service.START_NOT_STICKY, respondViaMessage("sms:123", null).onStartCommand(null, 0, 1))
        respondViaMessage("sms:123", "")
        respondViaMessage(null, "Olá")
        // A null text, an empty text and a missing URI must each leave no SMS.
        assertNull(lastSms())
    }
}
