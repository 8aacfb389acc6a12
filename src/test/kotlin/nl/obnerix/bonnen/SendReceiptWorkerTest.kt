/*
 * Runs SendReceiptWorker alone through TestListenableWorkerBuilder, so WorkScheduler and the
 * network constraint play no part. Each test inserts an encrypted receipt row itself and queues a
 * MockWebServer reply as Graph's answer. It then checks the kind of Result, the row's status and
 * lastError, and the notifications posted.
 */
package nl.obnerix.bonnen

import android.app.NotificationManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import nl.obnerix.bonnen.data.ReceiptEntity
import nl.obnerix.bonnen.work.SendReceiptWorker
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** SendReceiptWorker's branches, each to the status and message that the worker sets. */
@RunWith(AndroidJUnit4::class)
class SendReceiptWorkerTest {
    @get:Rule(order = 0) val host = HostRule()
    /**
     * MockWebServer is itself a JUnit rule, started before each test and shut down after it; order
     * 1 puts it inside HostRule.
     */
    @get:Rule(order = 1) val graph = MockWebServer()

    private val dao get() = app.database.receiptDao()

    @After
    fun clearSetting() {
        System.clearProperty("bonnen.graph.sendMailUrl")
    }

    private fun savedReceipt(): String {
        val id = UUID.randomUUID().toString()
        val encrypted = File(app.filesDir, "receipts/$id.receipt")
        // A minimal PDF text is encrypted with the app's CryptoManager into
        // filesDir/receipts/<id>.receipt, and the row then points at that file.
        app.cryptoManager.encrypt(File(app.cacheDir, "bon.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }, encrypted)
        runBlocking { dao.insert(ReceiptEntity(id, encrypted.path, System.currentTimeMillis(), "", "Contant", "WAITING")) }
        return id
    }

    private fun answerGraphWith(status: Int) {
        // Queues one reply; its body ends up in lastError after "HTTP <status>: ".
        graph.enqueue(MockResponse().setResponseCode(status).setBody("Graph zegt nee"))
        System.setProperty("bonnen.graph.sendMailUrl", graph.url("/v1.0/me/sendMail").toString())
    }

    /**
     * runAttemptCount lets a test start the worker as if earlier attempts had already happened.
     */
    private fun run(receiptId: String, runAttemptCount: Int = 0): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<SendReceiptWorker>(app)
            .setInputData(workDataOf(SendReceiptWorker.KEY_RECEIPT_ID to receiptId))
            .setRunAttemptCount(runAttemptCount)
            .build()
        val result = worker.startWork()
        // Polls the future while idling the main looper, so any work posted there can finish.
        waitFor("the worker") { result.isDone }
        return result.get()
    }

    private fun assertStatus(receiptId: String, status: String, lastError: String) {
        val receipt = runBlocking { dao.getById(receiptId) }!!
        assertEquals(status to lastError, receipt.status to receipt.lastError)
    }

    private fun problemNotifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun withoutSignInTheReceiptNeedsActionAndAProblemIsNotified() {
        val id = savedReceipt()
        assertTrue(run(id) is ListenableWorker.Result.Failure)
        assertStatus(id, "ERROR", "Open de app en meld aan bij Microsoft 365")
        assertEquals(1, problemNotifications().size)
    }

    @Test
    fun throttledOrUnreachableGraphKeepsTheReceiptWaitingForARetry() {
        signIn()
        val id = savedReceipt()
        answerGraphWith(429)
        // 429 counts as retriable. The worker returns Retry, and the row stays WAITING with the
        // reply kept in lastError.
        assertTrue(run(id) is ListenableWorker.Result.Retry)
        assertStatus(id, "WAITING", "Microsoft Graph gaf HTTP 429: Graph zegt nee")

        // Binding port 0 and then closing the socket leaves a port with nothing listening on it,
        // so the request cannot connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("bonnen.graph.sendMailUrl", "http://127.0.0.1:$closedPort/v1.0/me/sendMail")
        assertTrue(run(id) is ListenableWorker.Result.Retry)
        assertEquals("WAITING", runBlocking { dao.getById(id) }!!.status)
        // Neither retriable case posts a notification.
        assertEquals(0, problemNotifications().size)
    }

    @Test
    fun otherGraphAnswersNeedActionAndAreNotified() {
        signIn()
        val id = savedReceipt()
        answerGraphWith(401)
        // 401 is not retriable: the worker returns Failure, the row becomes ERROR, and one
        // notification is posted.
        assertTrue(run(id) is ListenableWorker.Result.Failure)
        assertStatus(id, "ERROR", "Microsoft Graph gaf HTTP 401: Graph zegt nee")
        assertEquals(1, problemNotifications().size)
    }

    @Test
    fun aMissingReceiptSendsNothingAndTenAttemptsEndInError() {
        signIn()
        answerGraphWith(202)
        // An id with no row ends in Success without any request, so a job for a deleted receipt
        // simply ends.
        assertTrue(run("verwijderd") is ListenableWorker.Result.Success)

        val id = savedReceipt()
        // With runAttemptCount 10 the worker gives up before sending. The queued 202 is never
        // fetched, so requestCount stays 0.
        assertTrue(run(id, runAttemptCount = 10) is ListenableWorker.Result.Failure)
        assertStatus(id, "ERROR", "Na 10 pogingen is de bon niet verzonden.")
        assertEquals(0, graph.requestCount)
    }
}
