/*
 * Room row for one receipt: encrypted file path, note, payment method, status string and send
 * bookkeeping.
 */
package nl.obnerix.bonnen.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "receipts")
data class ReceiptEntity(
    @PrimaryKey val id: String,
    val encryptedFilePath: String,
    val createdAt: Long,
    val note: String,
    val paymentMethod: String,
    val status: String,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val sentAt: Long? = null,
)
