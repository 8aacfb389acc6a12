package nl.obnerix.bonnen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import nl.obnerix.bonnen.ui.ReceiptViewModel
import nl.obnerix.bonnen.ui.ObnerixBonnenTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps one ReceiptViewModel across configuration changes such as rotation.
     */
    private val viewModel: ReceiptViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ObnerixBonnenTheme {
                // Composed inside the theme, ahead of BonnenApp.
                RequestNotificationPermission()
                BonnenApp(viewModel)
            }
        }
    }
}
