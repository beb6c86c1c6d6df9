/*
 * Defines the Room database that holds the key-value table and hands out one shared instance per
 * process, built lazily on the first call under double-checked locking. Opening a version 1 file
 * runs the migration that adds the two timestamp columns.
 */
package com.fendator.capacitor.plugin.kvStore.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
  entities = [KVEntry::class],
  version = 2,
  exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
  abstract fun kvEntryDao(): KVEntryDao

  companion object {
    /**
     * Defining what Room needs to migrate from **Migration Key**, in this case Version 1 to Version 2.
     */
    val MIGRATION_1_2: Migration =
      object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
          // Existing rows first get the NOT NULL default 0, which the UPDATEs below then replace
          // with the migration time.
          db.execSQL("ALTER TABLE kv_entry ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
          db.execSQL("ALTER TABLE kv_entry ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")

          val now = System.currentTimeMillis()

          db.execSQL("UPDATE kv_entry SET createdAt = $now WHERE createdAt = 0")
          db.execSQL("UPDATE kv_entry SET updatedAt = $now WHERE updatedAt = 0")
        }
      }

    private const val DB_NAME = "App-Database.db"

    @Volatile
    private var instance: AppDatabase? = null
    private val LOCK = Any()

    operator fun invoke(context: Context) =
      instance ?: synchronized(LOCK) {
        // The second null check inside the lock stops two threads that both saw null from building
        // two databases.
        instance ?: buildDatabase(context).also { instance = it }
      }

    private fun buildDatabase(context: Context): AppDatabase =
      Room
        .databaseBuilder(
          context.applicationContext,
          AppDatabase::class.java,
          DB_NAME,
        ).addMigrations(MIGRATION_1_2)
        .build()
  }
}
