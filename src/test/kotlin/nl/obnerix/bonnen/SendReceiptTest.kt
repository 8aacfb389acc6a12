/*
 * Runs the whole send path: a receipt saved through the UI, its unique job released by runSendJob,
 * and a GraphMailServer on loopback that writes each accepted mail into outbox. Whether the user
 * is signed in decides if the job succeeds. The list card then offers retry or delete according to
 * the receipt's status.
 */
package nl.obnerix.bonnen

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import nl.obnerix.bonnen.data.ReceiptEntity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import standin.GraphMailServer

/** The send job through WorkScheduler and the Graph stand-in, and the list's retry and delete. */
@RunWith(AndroidJUnit4::class)
class SendReceiptTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Order 2 makes the temporary folder the innermost rule, so it is created last and deleted
     * first.
     */
    @get:Rule(order = 2) val folder = TemporaryFolder()

    private lateinit var graph: GraphMailServer
    private val outbox get() = File(folder.root, "outbox")

    @Before
    fun startGraph() {
        // Port 0 lets the system pick a free port; sendMailUrl reads the bound port back.
        graph = GraphMailServer(0, outbox)
        // The app takes the sendMail address from this property, so it must be set before a job
        // runs; stopGraph clears it for later tests.
        System.setProperty("bonnen.graph.sendMailUrl", graph.sendMailUrl)
    }

    @After
    fun stopGraph() {
        graph.close()
        System.clearProperty("bonnen.graph.sendMailUrl")
    }

    private fun savedReceipt(): ReceiptEntity {
        compose.saveReceipt(jpeg())
        // This text shows once the row exists, so receipts() then finds exactly one.
        compose.waitForText("Wacht op internet")
        return receipts().single()
    }

    @Test
    fun savedReceiptIsMailedAsItsPdf() {
        compose.onNodeWithText("Inloggen").performClick()
        val receipt = savedReceipt()
        // The file is decrypted before sending, because a successful send deletes the encrypted
        // file, as checked below.
        val pdf = app.cryptoManager.decryptToBytes(File(receipt.encryptedFilePath))

        assertEquals(WorkInfo.State.SUCCEEDED, runSendJob(receipt.id).state)
        val mail = outbox.listFiles()!!.single()
        val message = JSONObject(File(mail, "message.json").readText())
        // The expected subject is "Bon ", then createdAt in Dutch dd-MM-yyyy HH:mm, then the first
        // 8 characters of the id in brackets.
        val date = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale("nl", "NL")).format(Date(receipt.createdAt))
        assertEquals("Bon $date [${receipt.id.take(8)}]", message.getString("subject"))
        assertEquals(AppConfig.RECIPIENT_EMAIL, message.getJSONArray("toRecipients").getJSONObject(0).getJSONObject("emailAddress").getString("address"))
        assertArrayEquals(pdf, mail.listFiles()!!.single { it.name.endsWith(".pdf") }.readBytes())

        val sent = receipts().single()
        assertEquals("SENT", sent.status)
        assertNotNull(sent.sentAt)
        assertFalse(File(receipt.encryptedFilePath).exists())
        compose.waitForText("Verzonden")
    }

    @Test
    fun retryOnAnErrorCardSendsAndDeleteRemovesTheReceipt() {
        val receipt = savedReceipt()
        // The user is not signed in, so the job fails and the card shows the sign-in message.
        assertEquals(WorkInfo.State.FAILED, runSendJob(receipt.id).state)
        compose.waitForText("Open de app en meld aan bij Microsoft 365")

        compose.onNodeWithText("Inloggen").performClick()
        compose.onNodeWithContentDescription("Opnieuw proberen").performClick()
        compose.waitForText("Wacht op nieuwe verzendpoging")
        // runSendJob picks the single unfinished job, so it skips the earlier FAILED entry under
        // the same unique name.
        assertEquals(WorkInfo.State.SUCCEEDED, runSendJob(receipt.id).state)
        compose.waitForText("Verzonden")
        // Only one mail is stored after two runs, because the failed run left nothing in the
        // outbox.
        assertEquals(1, outbox.list()!!.size)

        compose.onNodeWithContentDescription("Verwijderen").performClick()
        compose.waitForText("Nog geen bonnen vastgelegd.")
        assertEquals(emptyList<ReceiptEntity>(), receipts())
    }

    @Test
    fun sendingCardOffersNoDelete() {
        val receipt = savedReceipt()
        // The status is set straight in the DAO with no job running; the card follows the
        // database.
        runBlocking { app.database.receiptDao().markSending(receipt.id) }
        compose.waitForText("Wordt verzonden…")
        compose.onAllNodesWithContentDescription("Verwijderen").assertCountEquals(0)
        assertEquals(1, receipts().size)
    }
}
