package nl.obnerix.bonnen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import nl.obnerix.bonnen.auth.AuthUiState
import nl.obnerix.bonnen.data.ReceiptDatabase
import nl.obnerix.bonnen.data.ReceiptEntity
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider

/**
 * The host part that a device does itself: the keystore and WorkManager's start (work-testing).
 * After each test it drops the static state that would outlive Robolectric's application and its
 * data folder: Room's instance, the ViewModel factory that holds the application, FileProvider's
 * roots; and it closes WorkManager's database.
 */
class HostRule : TestWatcher() {
    override fun starting(description: Description) {
        AndroidKeyStoreProvider.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    override fun finished(description: Description) {
        staticField(ReceiptDatabase::class.java, "INSTANCE").run {
            (get(null) as ReceiptDatabase?)?.close()
            set(null, null)
        }
        staticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        (staticField(FileProvider::class.java, "sCache").get(null) as HashMap<*, *>).clear()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    private fun staticField(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
}

val app: BonnenApplication get() = ApplicationProvider.getApplicationContext()

fun receipts(): List<ReceiptEntity> = runBlocking {
    app.database.receiptDao().getByStatuses(listOf("WAITING", "SENDING", "SENT", "ERROR"))
}

/** Runs the main looper, where the app's callbacks and frames arrive, until condition holds. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

fun jpeg(width: Int = 600, height: Int = 800): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(230, 220, 200)) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

fun signIn() {
    waitFor("sign-in client") { app.authManager.state.value != AuthUiState.Initializing }
    app.authManager.signIn(Robolectric.buildActivity(Activity::class.java).get())
    waitFor("sign-in") { app.authManager.state.value is AuthUiState.SignedIn }
}

/**
 * Plays the device's camera app for the capture that CameraScreen started: writes photo to the
 * uri it was given and answers RESULT_OK, or answers RESULT_CANCELED when photo is null.
 */
fun AndroidComposeTestRule<*, MainActivity>.answerCamera(photo: ByteArray?) {
    waitForIdle()
    val shadow = shadowOf(activity)
    val capture = generateSequence { shadow.nextStartedActivityForResult }
        .map { it.intent }.first { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
    if (photo != null) {
        @Suppress("DEPRECATION")
        val uri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(photo) }
    }
    shadow.receiveResult(capture, if (photo != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
}

/** Home, camera, review, payment method "Contant" and note, "Opslaan", as a user does it. */
fun AndroidComposeTestRule<*, MainActivity>.saveReceipt(photo: ByteArray, note: String = "  Lunch met klant ") {
    onNodeWithText("Foto maken").performClick()
    answerCamera(photo)
    onNodeWithText("Zakelijke rekening").performClick()
    onNodeWithText("Contant").performClick()
    onNode(hasSetTextAction() and hasText("Notitie (optioneel)")).performTextInput(note)
    onNodeWithText("Opslaan").performClick()
}

fun AndroidComposeTestRule<*, MainActivity>.waitForText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Lets WorkManager run the receipt's send job, its network constraint met, to its end. */
fun runSendJob(receiptId: String): WorkInfo {
    val workManager = WorkManager.getInstance(app)
    val id = workManager.getWorkInfosForUniqueWork("send-$receiptId").get().single { !it.state.isFinished }.id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    waitFor("the send job") { workManager.getWorkInfoById(id).get()!!.let { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
    return workManager.getWorkInfoById(id).get()!!
}
