/*
 * Signs a TransactionDto with a secp256k1 private key given in hex and posts it to a ledger
 * endpoint, with hex and SHA-256 helpers. sendSignedTransaction encodes the DTO to JSON once, then
 * hashes and signs those exact bytes. It derives a mainnet P2PKH address from the key to use as
 * the client id. It sends the same bytes with the signature and stored API key in headers.
 * Failures are returned as strings, not thrown.
 */
package unnamed

import android.content.Context
import android.util.Log
import kotlinx.serialization.json.Json
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.ScriptType
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.crypto.ECKey
import org.priroto.messages.helpers.ApiKeyStorage
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64

// Função para enviar transação assinada
fun sendSignedTransaction(
    context: Context,
    transaction: TransactionDto,
    privateKeyHex: String
): String {
    var conn: HttpURLConnection? = null
    try {
        Log.e("WalletHelper", "Enviando transação: $transaction")
        val keyPair = ECKey.fromPrivate(hexToBytes(privateKeyHex))
        // The body is written from these same bytes rather than re-encoded, so the server hashes
        // exactly what was signed.
        val transactionJson = Json.encodeToString(transaction)
        val transactionBytes = transactionJson.toByteArray(Charsets.UTF_8)
        val hash = sha256(transactionBytes)
        // ECDSA over the SHA-256 digest, DER-encoded and then Base64-encoded for the header.
        val signature = keyPair.sign(Sha256Hash.wrap(hash)).encodeToDER()
        val signatureBase64 = Base64.getEncoder().encodeToString(signature)
        val address = keyPair.toAddress(ScriptType.P2PKH, BitcoinNetwork.MAINNET).toString()

        // A missing key returns before any connection opens, leaving conn null so finally skips
        // disconnect.
        val apiKey = ApiKeyStorage.getApiKey(context) ?: run {
            Log.e("WalletHelper", "❌ API KEY não encontrada!")
            return "Erro: API Key não encontrada"
        }
        // The ledger.url system property, when set, replaces the default base URL.
        val url = URL(System.getProperty("ledger.url", "https://api.ledger-service.example") + "/v1/transaction/add")
        conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Signature", signatureBase64)
            setRequestProperty("X-ClientId", address)
            setRequestProperty("Authorization", "Bearer $apiKey")
            doOutput = true
        }

        conn.outputStream.use { it.write(transactionBytes) }
        val responseCode = conn.responseCode
        // Any other status returns the error body, or a fallback naming the code when there is
        // none.
        val response = when (responseCode) {
            200, 201 -> conn.inputStream.bufferedReader().use { it.readText() }
            else -> {
                val errorText = conn.errorStream?.bufferedReader()?.use { it.readText() }
                Log.e("WalletHelper", "Erro $responseCode: $errorText")
                errorText ?: "Erro desconhecido ($responseCode)"
            }
        }
        Log.d("WalletHelper", "Endereco: $address")
        Log.d("WalletHelper", "Status: $responseCode")
        Log.d("WalletHelper", "Assinatura (Base64): $signatureBase64")
        Log.d("WalletHelper", "Hash: ${bytesToHex(hash)}")
        Log.d("WalletHelper", "JSON: $transactionJson")

        return response
    } catch (e: Exception) {
        Log.e("WalletHelper", "Erro ao enviar transação: ${e.message}", e)
        return "Erro: ${e.message}"
    } finally {
        conn?.disconnect()
    }
}

// Função utilitária para hash SHA-256
fun sha256(data: ByteArray): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    return digest.digest(data)
}

// Converter hex para bytes
fun hexToBytes(hex: String): ByteArray {
    val cleanHex = hex.trim()
    if (cleanHex.length % 2 != 0) throw IllegalArgumentException("Hex inválido: comprimento ímpar")
    if (!cleanHex.matches(Regex("^[0-9a-fA-F]*$"))) throw IllegalArgumentException("Hex inválido: contém caracteres não-hexadecimais")

    // Each pair of characters becomes one byte, e.g. "0aFF" gives 10 and -1.
    return ByteArray(cleanHex.length / 2) { index ->
        cleanHex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

// Converter bytes para hex
fun bytesToHex(bytes: ByteArray): String {
    // Produces two lowercase digits per byte, so 10 and -1 give "0aff".
    return bytes.joinToString(separator = "") { "%02x".format(it) }
}
