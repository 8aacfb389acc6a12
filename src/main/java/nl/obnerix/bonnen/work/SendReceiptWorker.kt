/*
 * Mails one stored receipt through WorkManager and keeps its database status in step with the
 * send. The receipt ID comes from the input data. A receipt that is gone or already sent ends the
 * work at once. Otherwise the worker marks it sending, gets a token silently, decrypts the stored
 * file on the IO dispatcher, sends it with the mail client, and deletes the file before marking
 * the receipt sent. Retryable Graph errors and IO errors set WAITING and ask for a retry. Every
 * other failure sets ERROR, notifies the user and ends the work.
 */
package nl.obnerix.bonnen.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.obnerix.bonnen.AppConfig
import nl.obnerix.bonnen.BonnenApplication
import nl.obnerix.bonnen.auth.AuthRequiredException
import nl.obnerix.bonnen.data.ReceiptStatus
import nl.obnerix.bonnen.mail.GraphException
import java.io.File
import java.io.IOException

class SendReceiptWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val receiptId = inputData.getString(KEY_RECEIPT_ID)
            ?: return Result.failure(workDataOf("error" to "Ontbrekende bon-ID"))

        val app = applicationContext as BonnenApplication
        val dao = app.database.receiptDao()
        // A receipt missing from the database ends with success, so WorkManager does not keep
        // retrying work that has nothing to send.
        val receipt = dao.getById(receiptId) ?: return Result.success()

        // A rerun or duplicate job for a sent receipt stops here instead of mailing it again.
        if (receipt.status == ReceiptStatus.SENT) return Result.success()

        // Give up after 10 attempts and report the receipt as failed
        if (runAttemptCount >= AppConfig.MAX_SEND_ATTEMPTS) {
            val message = "Na 10 pogingen is de bon niet verzonden."
            // runAttemptCount starts at 0, so with a limit of 10 the worker sends on runs 0 to 9
            // and gives up on the eleventh run.
            dao.updateStatus(receiptId, ReceiptStatus.ERROR, message)
            NotificationHelper.showSendProblem(applicationContext, receiptId, message)
            return Result.failure(workDataOf("error" to message))
        }

        // The status changes before any network call, and each catch branch below replaces it with
        // WAITING or ERROR.
        dao.markSending(receiptId)

        return try {
            val token = app.authManager.acquireTokenSilently()
            val pdfBytes = withContext(Dispatchers.IO) {
                app.cryptoManager.decryptToBytes(File(receipt.encryptedFilePath))
            }

            app.graphMailClient.sendReceipt(
                accessToken = token,
                receiptId = receipt.id,
                createdAt = receipt.createdAt,
                paymentMethod = receipt.paymentMethod,
                note = receipt.note,
                pdfBytes = pdfBytes
            )

            // Remove the encrypted local copy once the receipt has been mailed
            withContext(Dispatchers.IO) {
                File(receipt.encryptedFilePath).delete()
            }
            dao.markSent(receiptId, System.currentTimeMillis())
            Result.success()
        } catch (e: AuthRequiredException) {
            val message = e.message ?: "Meld opnieuw aan bij Microsoft 365"
            dao.updateStatus(receiptId, ReceiptStatus.ERROR, message)
            NotificationHelper.showSendProblem(applicationContext, receiptId, message)
            // The authRequired flag lets observers of the work output tell a needed sign-in apart
            // from other failures.
            Result.failure(workDataOf("error" to message, "authRequired" to true))
        } catch (e: GraphException) {
            val message = e.message ?: "Microsoft Graph-fout"
            if (e.retryable) {
                dao.updateStatus(receiptId, ReceiptStatus.WAITING, message)
                // Each retry raises runAttemptCount, so repeated retryable errors end at the
                // attempt limit above.
                Result.retry()
            } else {
                dao.updateStatus(receiptId, ReceiptStatus.ERROR, message)
                NotificationHelper.showSendProblem(applicationContext, receiptId, message)
                Result.failure(workDataOf("error" to message))
            }
        } catch (e: IOException) {
            val message = e.message ?: "Netwerk- of bestandsfout"
            dao.updateStatus(receiptId, ReceiptStatus.WAITING, message)
            Result.retry()
        } catch (e: CancellationException) {
            // WorkManager stopped the work; it is not a send failure.
            throw e
        } catch (e: Exception) {
            // Cancellation is rethrown by the branch before this one, so a stopped job is never
            // recorded here as ERROR.
            val message = e.message ?: "Onbekende fout tijdens verzenden"
            dao.updateStatus(receiptId, ReceiptStatus.ERROR, message)
            NotificationHelper.showSendProblem(applicationContext, receiptId, message)
            Result.failure(workDataOf("error" to message))
        }
    }

    companion object {
        /**
         * Enqueuing code must put the receipt ID under this key, or the worker fails at once.
         */
        const val KEY_RECEIPT_ID = "receipt_id"
    }
}
