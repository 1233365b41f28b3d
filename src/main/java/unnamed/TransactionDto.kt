package unnamed

import kotlinx.serialization.Serializable

/**
 * Its JSON encoding is both the signed payload and the posted request body.
 */
@Serializable
data class TransactionDto(
    val sid: String,
    val name: String,
    val account: String,
    val amount: Double,
    val tax: Double,
    val isReceived: Boolean,
    val date: Long
)
