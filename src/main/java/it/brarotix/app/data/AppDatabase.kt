/*
 * Defines the Room database for customers, their phones and order records, and hands out one
 * shared instance per process; get builds it lazily on the application context and registers the
 * version 1 to 2 migration, so older database files are upgraded instead of failing to open.
 */
package it.brarotix.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Customer::class, CustomerPhone::class, OrderRecord::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun customerDao(): CustomerDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // v2: adds printedAt to order_records, seeded from each existing order's date.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE order_records ADD COLUMN printedAt INTEGER")
                db.execSQL("UPDATE order_records SET printedAt = date")
            }
        }

        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database, and the volatile field lets the first, unlocked check
                // see an instance another thread has finished.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "brarotix.db",
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
