/*
 * Gives the process one lazily built instance each of the database, crypto manager, auth manager,
 * mail client and work scheduler, reached through the application object. At startup it creates
 * the notification channel and initializes auth.
 */
package nl.obnerix.bonnen

import android.app.Application
import nl.obnerix.bonnen.auth.AuthManager
import nl.obnerix.bonnen.crypto.CryptoManager
import nl.obnerix.bonnen.data.ReceiptDatabase
import nl.obnerix.bonnen.mail.GraphMailClient
import nl.obnerix.bonnen.work.NotificationHelper
import nl.obnerix.bonnen.work.WorkScheduler

class BonnenApplication : Application() {
    val database: ReceiptDatabase by lazy {
        ReceiptDatabase.getInstance(this)
    }

    val cryptoManager: CryptoManager by lazy {
        CryptoManager()
    }

    val authManager: AuthManager by lazy {
        AuthManager(this)
    }

    val graphMailClient: GraphMailClient by lazy {
        GraphMailClient()
    }

    val workScheduler: WorkScheduler by lazy {
        WorkScheduler(this)
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createChannel(this)
        // Reading authManager here builds it at startup, while the other services are built only
        // on first use.
        authManager.initialize()
    }
}
