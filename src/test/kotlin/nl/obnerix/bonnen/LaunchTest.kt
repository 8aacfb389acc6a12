/*
 * Starts MainActivity on a fresh app and checks three things: the home screen, the notification
 * channel made at start, and a sign-in then sign-out on the Microsoft 365 card.
 */
package nl.obnerix.bonnen

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host: BonnenApplication, then MainActivity's home screen. */
@RunWith(AndroidJUnit4::class)
class LaunchTest {
    /**
     * Order 0 makes HostRule the outer rule. The keystore and the test WorkManager then exist
     * before the activity launches, and its cleanup runs after the activity is gone.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeScreenShowsAndSignsInAndOut() {
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one channel is expected right after launch, before any receipt has had a send
        // problem.
        assertEquals(1, shadowOf(notifications).notificationChannels.size)
        compose.onNodeWithText("Bonnen").assertIsDisplayed()
        compose.onNodeWithText("Microsoft 365").assertIsDisplayed()
        compose.onNodeWithText("Nog geen bonnen vastgelegd.").assertIsDisplayed()

        compose.onNodeWithText("Inloggen").performClick()
        compose.onNodeWithText("Aangemeld als gebruiker@bonnen.local").assertIsDisplayed()
        compose.onNodeWithText("Uitloggen").performClick()
        compose.onNodeWithText("Meld één keer aan om bonnen automatisch te kunnen versturen.").assertIsDisplayed()
    }
}
