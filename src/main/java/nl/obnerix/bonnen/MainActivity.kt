/*
 * Hosts the Compose UI and switches between a receipt list, a camera and a review screen. The
 * current screen and the captured photo's path are kept in saveable state, so they survive
 * recreation. The view model's save state drives navigation: Saved returns to the list, and Saving
 * keeps the review open even after the photo file is gone.
 */
package nl.obnerix.bonnen

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import nl.obnerix.bonnen.ui.CameraScreen
import nl.obnerix.bonnen.ui.MainScreen
import nl.obnerix.bonnen.ui.ObnerixBonnenTheme
import nl.obnerix.bonnen.ui.ReceiptViewModel
import nl.obnerix.bonnen.ui.ReviewScreen
import nl.obnerix.bonnen.ui.SaveState

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the model to this activity, so it survives configuration
     * changes.
     */
    private val viewModel: ReceiptViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ObnerixBonnenTheme {
                RequestNotificationPermission()
                BonnenApp(viewModel)
            }
        }
    }
}

/**
 * Only the names are stored as saveable state, and valueOf turns them back into values on each
 * composition.
 */
private enum class AppScreen {
    HOME,
    CAMERA,
    REVIEW
}

@Composable
private fun BonnenApp(model: ReceiptViewModel) {
    val receipts by model.receipts.collectAsStateWithLifecycle()
    val authState by model.authState.collectAsStateWithLifecycle()
    val saveState by model.saveState.collectAsState()
    // This cast throws ClassCastException if the composable is ever hosted by a different
    // activity.
    val activity = LocalContext.current as MainActivity
    // Plain strings fit in the saved-instance Bundle, so the screen is restored after process
    // death.
    var screenName by rememberSaveable { mutableStateOf(AppScreen.HOME.name) }
    var photoPath by rememberSaveable { mutableStateOf<String?>(null) }
    val screen = AppScreen.valueOf(screenName)

    // Fall back to the list once a receipt was saved successfully.
    LaunchedEffect(saveState) {
        // The effect restarts on every saveState change, and resetting afterwards lets the next
        // Saved trigger it again.
        if (saveState is SaveState.Saved) {
            photoPath = null
            screenName = AppScreen.HOME.name
            model.resetSaveState()
        }
    }

    when (screen) {
        AppScreen.HOME -> MainScreen(
            activity = activity,
            receipts = receipts,
            authState = authState,
            onSignIn = model::signIn,
            onSignOut = model::signOut,
            onTakePhoto = {
                model.resetSaveState()
                screenName = AppScreen.CAMERA.name
            },
            onRetry = model::retry,
            onDelete = model::delete
        )

        // The absolute path is stored instead of the File because a String can be saved.
        AppScreen.CAMERA -> CameraScreen(
            onBack = { screenName = AppScreen.HOME.name },
            onCaptured = { file ->
                photoPath = file.absolutePath
                screenName = AppScreen.REVIEW.name
            }
        )

        AppScreen.REVIEW -> {
            val file = photoPath?.let { File(it) }
            // A save deletes the photo on purpose and the list follows; only a photo missing
            // otherwise may send the user back to the camera.
            val saving = saveState is SaveState.Saving || saveState is SaveState.Saved
            // Because && binds tighter than ||, this reads as file == null || (!exists &&
            // !saving), so a photo already deleted by a save in progress keeps the review screen.
            if (file == null || !file.exists() && !saving) {
                // The photo is missing; go back to the camera instead of
                // showing the review screen.
                LaunchedEffect(Unit) {
                    photoPath = null
                    screenName = AppScreen.CAMERA.name
                }
                return
            }
            // Retake is ignored while Saving, so the file is never deleted under a running save.
            ReviewScreen(
                photo = file,
                isSaving = saveState is SaveState.Saving,
                errorMessage = (saveState as? SaveState.Error)?.message,
                onRetake = {
                    if (saveState is SaveState.Saving) return@ReviewScreen
                    file.delete()
                    photoPath = null
                    model.resetSaveState()
                    screenName = AppScreen.CAMERA.name
                },
                onSave = { paymentMethod, note -> model.saveReceipt(file, paymentMethod, note) }
            )
        }
    }
}

/** Posting notifications needs a runtime permission on Android 13+. */
@Composable
private fun RequestNotificationPermission() {
    // The SDK level is fixed for the process, so this early return keeps the composable's
    // structure stable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result ignored */ }
    // With remember instead of rememberSaveable, a recreated activity asks again.
    var asked by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!asked) {
            asked = true
            // The callback ignores the result, so the app behaves the same whether or not
            // permission is granted.
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
