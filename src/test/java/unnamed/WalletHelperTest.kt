/*
 * Tests sendSignedTransaction against a local ledger stub, along with the hex helpers.
 */
package unnamed

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.storeApiKey
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LedgerServer

@RunWith(RobolectricTestRunner::class)
class WalletHelperTest {
    /**
     * Each test instance starts its own stub on a fresh port and points ledger.url at it.
     */
    private val ledger = LedgerServer("chave").also { System.setProperty("ledger.url", it.url) }
    /**
     * The fields are sid, name, account, amount, tax, isReceived and date, matching the expected
     * JSON.
     */
    private val transaction = TransactionDto("s1", "Ana", "12-3", 150.5, 1.5, true, 1767225600000)

    /**
     * The default key is 32 bytes of 0x1f, written as hex.
     */
    private fun send(apiKey: String?, privateKey: String = "1f".repeat(32)): String {
        storeApiKey(apiKey)
        return sendSignedTransaction(RuntimeEnvironment.getApplication(), transaction, privateKey)
    }

    @After
    fun stop() = ledger.stop()

    @Test
    fun ledgerRecordsTheSignedTransaction() {
        val json = """{"sid":"s1","name":"Ana","account":"12-3","amount":150.5,"tax":1.5,"isReceived":true,"date":1767225600000}"""
        // The stub records the body and answers with id 1, so the sent JSON must have exactly
        // these fields in this order.
        assertEquals("""{"id":1,"transaction":$json}""", send("chave"))
        assertEquals(listOf(json), ledger.entries)
    }

    @Test
    fun errorsComeBackAsText() {
        // With no stored key, an error text comes back before any request, as the empty entries
        // show.
        assertEquals("Erro: API Key não encontrada", send(null))
        assertEquals(listOf<String>(), ledger.entries)
        assertEquals("Erro: Hex inválido: contém caracteres não-hexadecimais", send("chave", "zz".repeat(32)))
        // A wrong key reaches the stub, and its 401 body is returned as the result.
        assertEquals("API key inválida", send("errada"))
    }

    @Test
    fun hexRules() {
        // 0x0a is 10 and 0xff is -1 as a signed byte.
        assertArrayEquals(byteArrayOf(10, -1), hexToBytes("0aff"))
        assertEquals("0aff", bytesToHex(hexToBytes("0aff")))
        // A hex string of odd length is rejected.
        assertThrows(IllegalArgumentException::class.java) { hexToBytes("abc") }
    }
}
