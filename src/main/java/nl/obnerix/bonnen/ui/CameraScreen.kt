package nl.obnerix.bonnen.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands the shot to the device's camera app, which writes it into a new file in the cache shared
 * through the manifest's FileProvider. A shot taken calls onCaptured, a cancelled one onBack.
 */
@Composable
fun CameraScreen(onBack: () -> Unit, onCaptured: (File) -> Unit) {
    val context = LocalContext.current
    // Saveable, so the file is still known if the activity is recreated while the camera app runs.
    val photoPath = rememberSaveable {
        File(File(context.cacheDir, "photos").apply { mkdirs() }, "bon-${System.currentTimeMillis()}.jpg").absolutePath
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) {
            onCaptured(File(photoPath))
        } else {
            File(photoPath).delete()
            onBack()
        }
    }
    LaunchedEffect(Unit) {
        launcher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(photoPath)))
    }
}
