/*
 * Turns a captured photo into a stored, encrypted receipt and exposes the saved receipts and the
 * sign-in state to the UI. A save optimises the image, builds a PDF from it and encrypts that PDF
 * on the IO dispatcher. It then inserts a WAITING row and passes the new id to the work scheduler,
 * reporting progress through saveState. Retry and delete act on existing rows by id.
 */
package nl.obnerix.bonnen.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.obnerix.bonnen.BonnenApplication
import nl.obnerix.bonnen.crypto.ImageOptimizer
import nl.obnerix.bonnen.crypto.ReceiptPdfGenerator
import nl.obnerix.bonnen.data.ReceiptEntity
import nl.obnerix.bonnen.data.ReceiptStatus

class ReceiptViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as BonnenApplication
    private val dao = app.database.receiptDao()

    /**
     * The upstream query stays active for 5 seconds after the last subscriber leaves, so a short
     * gap such as a rotation does not restart it; collectors see an empty list until the first
     * result arrives.
     */
    val receipts: StateFlow<List<ReceiptEntity>> = dao.observeAll()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    val authState = app.authManager.state

    private val _saveState = MutableStateFlow<SaveState>(SaveState.Idle)
    val saveState: StateFlow<SaveState> = _saveState.asStateFlow()

    fun signIn(activity: Activity) = app.authManager.signIn(activity)

    fun signOut() = app.authManager.signOut()

    fun saveReceipt(sourcePhoto: File, paymentMethod: String, note: String) {
        // A call made while a save is already running is ignored, so repeated taps start only one
        // pipeline.
        if (_saveState.value == SaveState.Saving) return
        _saveState.value = SaveState.Saving

        viewModelScope.launch {
            try {
                val id = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                val receiptsDir = File(app.filesDir, "receipts").apply { mkdirs() }
                // The intermediate JPEG and PDF sit in the cache directory and are deleted in the
                // finally block whether or not a step fails; only the encrypted file under
                // filesDir/receipts is kept.
                val optimizedJpeg = File(app.cacheDir, "optimized-$id.jpg")
                val generatedPdf = File(app.cacheDir, "bon-$id.pdf")
                val encrypted = File(receiptsDir, "$id.receipt")

                withContext(Dispatchers.IO) {
                    try {
                        ImageOptimizer.optimize(sourcePhoto, optimizedJpeg)
                        ReceiptPdfGenerator.createFromJpeg(optimizedJpeg, generatedPdf)
                        app.cryptoManager.encrypt(generatedPdf, encrypted)
                    } finally {
                        optimizedJpeg.delete()
                        generatedPdf.delete()
                    }
                }

                // The row is inserted only after the encrypted file exists; any earlier failure
                // leaves no row, and a failed insert removes the encrypted file again.
                try {
                    dao.insert(
                        ReceiptEntity(
                            id = id,
                            encryptedFilePath = encrypted.absolutePath,
                            createdAt = now,
                            note = note.trim(),
                            paymentMethod = paymentMethod,
                            status = ReceiptStatus.WAITING,
                        ),
                    )
                } catch (error: Exception) {
                    withContext(Dispatchers.IO) { encrypted.delete() }
                    throw error
                }
                // The source photo is removed only after the row is stored, so a failed
                // save keeps it for another attempt.
                withContext(Dispatchers.IO) { sourcePhoto.delete() }
                // Work for the new id is scheduled only once its row is stored and the source
                // photo has been removed.
                app.workScheduler.enqueue(id)
                _saveState.value = SaveState.Saved(id)
            } catch (error: Exception) {
                // A failure in any step becomes Error, carrying the exception message or, when
                // that is null, the fixed Dutch fallback text; it stays until resetSaveState or
                // the next save.
                _saveState.value = SaveState.Error(
                    error.message ?: "De bon kon niet als PDF worden opgeslagen",
                )
            }
        }
    }

    fun resetSaveState() {
        _saveState.value = SaveState.Idle
    }

    fun retry(receiptId: String) {
        viewModelScope.launch {
            // The row is set back to WAITING before the work is enqueued again.
            dao.updateStatus(receiptId, ReceiptStatus.WAITING, null)
            app.workScheduler.enqueue(receiptId, true)
        }
    }

    fun delete(receipt: ReceiptEntity) {
        // Receipts in SENDING keep both their encrypted file and their row.
        if (receipt.status == ReceiptStatus.SENDING) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { File(receipt.encryptedFilePath).delete() }
            dao.deleteById(receipt.id)
        }
    }
}
