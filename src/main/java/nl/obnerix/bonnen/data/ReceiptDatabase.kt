/*
 * Provides one shared Room database for receipts and hands out its DAO.
 */
package nl.obnerix.bonnen.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ReceiptEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class ReceiptDatabase : RoomDatabase() {
    abstract fun receiptDao(): ReceiptDao

    companion object {
        @Volatile private var INSTANCE: ReceiptDatabase? = null

        /**
         * The volatile read skips the lock once built, and the second check inside synchronized
         * stops two threads that both saw null from building two databases.
         */
        fun getInstance(context: Context): ReceiptDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                ReceiptDatabase::class.java,
                "receipts.db",
            ).build().also { INSTANCE = it }
        }
    }
}
