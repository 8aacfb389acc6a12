/*
 * Shows a captured receipt photo for review and lets the user choose a payment method and type an
 * optional note before saving, or go back to retake the photo. The note, the chosen method and
 * whether the menu is open are held inside the composable. Saving progress and errors come from
 * the caller through isSaving and errorMessage. Pressing save passes the current method and note
 * to onSave. While isSaving is true, the back, retake, note and save controls are disabled and the
 * save button shows a spinner. Both the top-bar arrow and the bottom row's retake button call
 * onRetake.
 */
package nl.obnerix.bonnen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(
    photo: File,
    isSaving: Boolean,
    errorMessage: String?,
    onRetake: () -> Unit,
    onSave: (paymentMethod: String, note: String) -> Unit
) {
    // These values are kept with remember, so they survive recomposition but reset when the screen
    // leaves composition. The note starts empty and the method starts at the first entry of
    // methods.
    var note by remember { mutableStateOf("") }
    var paymentMethod by remember { mutableStateOf("Zakelijke rekening") }
    var menuExpanded by remember { mutableStateOf(false) }
    // These are the menu options, in display order. paymentMethod is only ever set to its initial
    // value or to one of these strings, so onSave always receives one of these five values.
    val methods = listOf(
        "Zakelijke rekening",
        "Privé betaald",
        "Creditcard",
        "Contant",
        "Anders"
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Controleer bon") },
                navigationIcon = {
                    IconButton(onClick = onRetake, enabled = !isSaving) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Terug")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The image is loaded asynchronously from the file. ContentScale.Fit scales the whole
            // receipt into the 310 dp tall box without cropping, which leaves empty margins when
            // the aspect ratios differ.
            AsyncImage(
                model = photo,
                contentDescription = "Gemaakte bon",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(310.dp),
                contentScale = ContentScale.Fit
            )

            // The payment method cannot be changed while saving.
            ExposedDropdownMenuBox(
                expanded = menuExpanded,
                onExpandedChange = { if (!isSaving) menuExpanded = !menuExpanded }
            ) {
                // onValueChange is a no-op and the field is read-only, so the displayed text
                // changes only when a menu item is picked. menuAnchor ties the menu's position and
                // width to this field.
                OutlinedTextField(
                    value = paymentMethod,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Betaalmethode") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpanded)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor()
                )
                // Tapping outside closes the menu and keeps the current selection. This dismiss
                // path does not check isSaving.
                ExposedDropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false }
                ) {
                    // Each item stores its exact string as the method and closes the menu.
                    methods.forEach { method ->
                        DropdownMenuItem(
                            text = { Text(method) },
                            onClick = {
                                paymentMethod = method
                                menuExpanded = false
                            }
                        )
                    }
                }
            }

            // The note accepts any text, including an empty string, and is passed to onSave
            // unchanged, with no trimming.
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text("Notitie (optioneel)") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                minLines = 2
            )

            // The error line appears only when the caller supplies a message; null hides it
            // completely.
            if (errorMessage != null) {
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This does the same thing as the back arrow. Both are disabled while saving, so a
                // retake cannot start during a save.
                TextButton(
                    onClick = onRetake,
                    modifier = Modifier.weight(1f),
                    enabled = !isSaving
                ) { Text("Opnieuw") }
                // Disabling the button while isSaving is true blocks repeated onSave calls from
                // extra taps. The lambda reads paymentMethod and note at the moment of the tap.
                Button(
                    onClick = { onSave(paymentMethod, note) },
                    modifier = Modifier.weight(1f),
                    enabled = !isSaving
                ) {
                    // Both branches lay out a small graphic, an 8 dp spacer and a label, so the
                    // button keeps a similar shape in either state.
                    if (isSaving) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Opslaan...")
                    } else {
                        // The description is null because the text label beside the icon already
                        // names the action.
                        Icon(Icons.Default.Save, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Opslaan")
                    }
                }
            }

            // This text only informs the user; nothing in this screen converts the photo, encrypts
            // it or sends it.
            Text(
                text = "De foto wordt omgezet naar een PDF. Zonder internet blijft deze versleuteld bewaard en wordt hij later automatisch verzonden.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
