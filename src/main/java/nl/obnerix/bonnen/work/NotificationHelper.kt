package nl.obnerix.bonnen.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Tells the user that a receipt could not be sent; the receipt id is the notification's tag, so
 * each receipt has at most one.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "send_problems"

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Verzendproblemen", NotificationManager.IMPORTANCE_DEFAULT)
        manager(context).createNotificationChannel(channel)
    }

    fun showSendProblem(context: Context, receiptId: String, message: String) {
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Bon niet verzonden")
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .build()
        manager(context).notify(receiptId, 0, notification)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
