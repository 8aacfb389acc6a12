/*
 * Room data access for the receipts table, keyed by string id and using the ReceiptStatus strings.
 * observeAll re-emits the newest-first list after table changes, while the suspend calls read once
 * or patch status, error, attempt count and sent time.
 */
package nl.obnerix.bonnen.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReceiptDao {
    @Query("SELECT * FROM receipts ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ReceiptEntity>>

    @Query("SELECT * FROM receipts WHERE id = :id")
    suspend fun getById(id: String): ReceiptEntity?

    @Query("SELECT * FROM receipts WHERE status IN (:statuses) ORDER BY createdAt ASC")
    suspend fun getByStatuses(statuses: List<String>): List<ReceiptEntity>

    /**
     * An existing id has its whole row replaced, so attemptCount, lastError and sentAt take the
     * passed values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(receipt: ReceiptEntity)

    /**
     * Each call adds one to attemptCount, so a row starting at 0 reads 2 after two updates.
     */
    @Query(
        "UPDATE receipts SET status = :status, lastError = :lastError, attemptCount = attemptCount + 1 WHERE id = :id",
    )
    suspend fun updateStatus(id: String, status: String, lastError: String?)

    /**
     * A row already holding this status is left unchanged, keeping its lastError.
     */
    @Query("UPDATE receipts SET status = :status, lastError = NULL WHERE id = :id AND status != :status")
    suspend fun markSending(id: String, status: String = ReceiptStatus.SENDING)

    @Query("UPDATE receipts SET status = :status, sentAt = :sentAt, lastError = NULL WHERE id = :id")
    suspend fun markSent(id: String, sentAt: Long, status: String = ReceiptStatus.SENT)

    @Query("DELETE FROM receipts WHERE id = :id")
    suspend fun deleteById(id: String)
}
