/*
 * Drives the real UI through MainActivity and answers the camera intent with answerCamera. It then
 * checks the screens, the database row, the photos folder in the cache and the queued work.
 */
package nl.obnerix.bonnen

import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Take a photo, review it and save it, from MainActivity as the app joins its parts. */
@RunWith(AndroidJUnit4::class)
class SaveFlowTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is the folder where CameraScreen puts each shot; listFiles gives null while the folder
     * does not exist, hence orEmpty.
     */
    private val photos get() = File(app.cacheDir, "photos").listFiles().orEmpty().toList()

    @Test
    fun retakeDeletesTheShotAndCancelGoesHome() {
        compose.onNodeWithContentDescription("Foto maken").performClick()
        compose.answerCamera(jpeg())
        compose.onNodeWithText("Controleer bon").assertIsDisplayed()
        val shot = photos.single()

        // "Opnieuw" starts another capture. Cancelling it must leave no file at all, so the first
        // shot is deleted too and the app goes back home.
        compose.onNodeWithText("Opnieuw").performClick()
        compose.answerCamera(null)
        compose.onNodeWithText("Nog geen bonnen vastgelegd.").assertIsDisplayed()
        assertTrue(!shot.exists() && photos.isEmpty())
    }

    @Test
    fun savedReceiptIsEncryptedStoredAndQueued() {
        // The default note has spaces around it, and the checks below expect it trimmed to "Lunch
        // met klant".
        compose.saveReceipt(jpeg())
        compose.waitForText("Wacht op internet")
        compose.onNodeWithText("Contant").assertIsDisplayed()
        compose.onNodeWithText("Lunch met klant").assertIsDisplayed()

        val receipt = receipts().single()
        assertEquals(listOf("WAITING", "Contant", "Lunch met klant"), listOf(receipt.status, receipt.paymentMethod, receipt.note))
        assertTrue(photos.isEmpty())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("send-${receipt.id}").get().single()
        // The job is ENQUEUED, not run, because the test WorkManager holds it until its network
        // constraint is marked met.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        val pdf = app.cryptoManager.decryptToBytes(File(receipt.encryptedFilePath))
        val text = String(pdf, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-1.4") && text.contains("/Count 1"))
        val jpegStart = text.indexOf("/DCTDecode")
        // The image's stream starts right after "stream\n". Because the text is ISO-8859-1,
        // range.last + 1 is that byte offset, and the Length value is the JPEG's size.
        val length = Regex("/Length (\\d+) >>\nstream\n").find(text, jpegStart)!!
        val image = BitmapFactory.decodeByteArray(pdf, length.range.last + 1, length.groupValues[1].toInt())
        assertEquals(600 to 800, image.width to image.height)
    }

    @Test
    fun unreadablePhotoShowsItsErrorAndStoresNothing() {
        compose.saveReceipt("geen foto".toByteArray())
        compose.waitForText("De foto kon niet worden gelezen")
        compose.onNodeWithText("Controleer bon").assertIsDisplayed()
        assertTrue(receipts().isEmpty())
        // An unreadable shot stays in the cache while the review screen stays open, and no row is
        // written.
        assertEquals(1, photos.size)
    }
}
