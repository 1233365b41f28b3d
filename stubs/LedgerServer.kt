// Stand-in for the ledger service, on 127.0.0.1: checks the API key and the signature, then records.
package stubs

import com.sun.net.httpserver.HttpServer
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.ScriptType
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.crypto.ECKey
import java.net.InetSocketAddress
import java.util.Base64

class LedgerServer(apiKey: String) {
    val entries = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/transaction/add") { exchange ->
            val body = exchange.requestBody.readBytes()
            val header = exchange.requestHeaders::getFirst
            val (status, answer) = when {
                header("Authorization") != "Bearer $apiKey" -> 401 to "API key inválida"
                !isSigned(body, header("X-Signature"), header("X-ClientId")) -> 400 to "Assinatura inválida"
                else -> {
                    entries += String(body)
                    201 to """{"id":${entries.size},"transaction":${entries.last()}}"""
                }
            }
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
    }

    // Some key recovered from the signature over the body's SHA-256 must have the client's address.
    private fun isSigned(body: ByteArray, signature: String?, clientId: String?): Boolean {
        val decoded = runCatching { ECKey.ECDSASignature.decodeFromDER(Base64.getDecoder().decode(signature)) }
            .getOrElse { return false }
        return (0..3).any {
            ECKey.recoverFromSignature(it, decoded, Sha256Hash.of(body), true)
                ?.toAddress(ScriptType.P2PKH, BitcoinNetwork.MAINNET)?.toString() == clientId
        }
    }

    fun stop() = server.stop(0)
}
