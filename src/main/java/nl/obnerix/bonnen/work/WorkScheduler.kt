package nl.obnerix.bonnen.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * One unique send job per receipt. It waits for a network connection, and a retried run waits
 * out WorkManager's exponential backoff.
 */
class WorkScheduler(private val context: Context) {
    /**
     * Without replaceExisting a job already queued for the receipt is kept; with it, that job is
     * replaced by a new one.
     */
    fun enqueue(receiptId: String, replaceExisting: Boolean = false) {
        val request = OneTimeWorkRequestBuilder<SendReceiptWorker>()
            .setInputData(workDataOf(SendReceiptWorker.KEY_RECEIPT_ID to receiptId))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "send-$receiptId",
            if (replaceExisting) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
