/*
 * Renders the receipt home screen with Jetpack Compose: a scaffold with a top bar and a camera
 * button, and a lazy list holding a sign-in card, a capture button and one card per receipt. The
 * composables hold no state of their own. Every user action goes out through the callbacks given
 * to MainScreen, so the caller owns the receipt list and the auth state and must pass new values
 * for the screen to change. Each receipt card takes its icon, label and colour from
 * statusPresentation, and its status decides which retry and delete buttons it shows.
 */
package nl.obnerix.bonnen.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nl.obnerix.bonnen.auth.AuthUiState
import nl.obnerix.bonnen.data.ReceiptEntity
import nl.obnerix.bonnen.data.ReceiptStatus

/**
 * The activity is not used directly here; it is only handed down so AuthCard can pass it to
 * onSignIn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    activity: Activity,
    receipts: List<ReceiptEntity>,
    authState: AuthUiState,
    onSignIn: (Activity) -> Unit,
    onSignOut: () -> Unit,
    onTakePhoto: () -> Unit,
    onRetry: (String) -> Unit,
    onDelete: (ReceiptEntity) -> Unit,
) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(title = { Text("Bonnen") })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onTakePhoto) {
                Icon(Icons.Default.PhotoCamera, contentDescription = "Foto maken")
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The auth card is the first list item, so it scrolls with the receipts instead of
            // staying pinned above them.
            item {
                AuthCard(
                    authState = authState,
                    activity = activity,
                    onSignIn = onSignIn,
                    onSignOut = onSignOut,
                )
            }
            item { Text("Vastleggingen", style = MaterialTheme.typography.titleLarge) }
            item {
                // This button and the floating action button both call the same onTakePhoto
                // callback.
                Button(onClick = onTakePhoto, modifier = Modifier.fillMaxWidth()) { Text("Foto maken") }
            }
            // With no receipts, a single placeholder line takes the place of the cards.
            if (receipts.isEmpty()) {
                item { Text("Nog geen bonnen vastgelegd.") }
            } else {
                // Keying by id lets Compose keep each card tied to its receipt when the list
                // reorders. Ids must be unique, because duplicate keys make the lazy list fail at
                // runtime.
                items(receipts, key = { it.id }) { receipt ->
                    ReceiptCard(
                        receipt = receipt,
                        onRetry = onRetry,
                        onDelete = onDelete,
                    )
                }
            }
            // The trailing spacer adds scroll room at the end, so the last card can move above the
            // floating action button.
            item { Spacer(modifier = Modifier.height(88.dp)) }
        }
    }
}

@Composable
private fun AuthCard(
    authState: AuthUiState,
    activity: Activity,
    onSignIn: (Activity) -> Unit,
    onSignOut: () -> Unit,
) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Microsoft 365", style = MaterialTheme.typography.titleMedium)
            // The when covers all four auth states. Initializing shows only a line of text and
            // offers no action.
            when (authState) {
                AuthUiState.Initializing -> Text("Aanmelding wordt geladen…")
                AuthUiState.SignedOut -> {
                    Text("Meld één keer aan om bonnen automatisch te kunnen versturen.")
                    // Both SignedOut and Error call onSignIn with the activity from MainScreen, so
                    // retrying after an error uses the same sign-in path.
                    Button(onClick = { onSignIn(activity) }) { Text("Inloggen") }
                }
                is AuthUiState.SignedIn -> {
                    Text("Aangemeld als ${authState.username}")
                    TextButton(onClick = onSignOut) { Text("Uitloggen") }
                }
                is AuthUiState.Error -> {
                    Text(authState.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { onSignIn(activity) }) { Text("Opnieuw proberen") }
                }
            }
        }
    }
}

@Composable
private fun ReceiptCard(
    receipt: ReceiptEntity,
    onRetry: (String) -> Unit,
    onDelete: (ReceiptEntity) -> Unit,
) {
    val status = statusPresentation(receipt)
    Card(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(status.icon, contentDescription = null, tint = status.tint)
            // The weight makes the text column fill the width the icon and buttons leave, which
            // keeps the action buttons at the right edge.
            Column(Modifier.weight(1f)) {
                Text(formatDate(receipt.createdAt), style = MaterialTheme.typography.titleMedium)
                Text(status.label, color = status.tint)
                if (receipt.paymentMethod.isNotBlank()) {
                    Text(receipt.paymentMethod, style = MaterialTheme.typography.bodySmall)
                }
                if (receipt.note.isNotBlank()) {
                    Text(receipt.note, style = MaterialTheme.typography.bodySmall)
                }
                // The last error is shown only when it is non-null and not blank.
                receipt.lastError?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Retry appears only for ERROR and WAITING, and it passes just the receipt id. SENDING
            // and SENT receipts get no retry button.
            if (receipt.status == ReceiptStatus.ERROR || receipt.status == ReceiptStatus.WAITING) {
                IconButton(onClick = { onRetry(receipt.id) }) {
                    Icon(Icons.Default.Replay, contentDescription = "Opnieuw proberen")
                }
            }
            // Delete is hidden only while a receipt is SENDING. Every other status shows it, and
            // the whole entity goes to onDelete.
            if (receipt.status != ReceiptStatus.SENDING) {
                IconButton(onClick = { onDelete(receipt) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Verwijderen")
                }
            }
        }
    }
}

/**
 * This is composable because it reads MaterialTheme colours. The else branch covers WAITING and
 * any other status not matched above. In that branch, attemptCount picks the wording and icon:
 * with 0 attempts it shows the offline icon, and with 2 it shows the hourglass and the retry
 * wording.
 */
@Composable
private fun statusPresentation(entity: ReceiptEntity): StatusPresentation {
    return when (entity.status) {
        ReceiptStatus.ERROR -> StatusPresentation(
            label = "Actie nodig",
            icon = Icons.Default.Error,
            tint = MaterialTheme.colorScheme.error,
        )
        ReceiptStatus.SENT -> StatusPresentation(
            label = "Verzonden",
            icon = Icons.Default.CheckCircle,
            tint = MaterialTheme.colorScheme.primary,
        )
        ReceiptStatus.SENDING -> StatusPresentation(
            label = "Wordt verzonden…",
            icon = Icons.Default.Send,
            tint = MaterialTheme.colorScheme.primary,
        )
        else -> StatusPresentation(
            label = if (entity.attemptCount > 0) "Wacht op nieuwe verzendpoging" else "Wacht op internet",
            icon = if (entity.attemptCount > 0) Icons.Default.HourglassTop else Icons.Default.CloudOff,
            tint = MaterialTheme.colorScheme.secondary,
        )
    }
}

/**
 * The timestamp is read as epoch milliseconds and formatted as day-month-year with a 24-hour time.
 * It uses the Dutch locale and the device's default time zone, and a new formatter is built on
 * each call.
 */
private fun formatDate(timestamp: Long): String =
    SimpleDateFormat("dd-MM-yyyy HH:mm", Locale("nl", "NL")).format(Date(timestamp))
