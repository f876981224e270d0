/*
 * A Room database over the archive and event tables, opened from a prebuilt file that init copies
 * out of the app's assets when no file exists yet. Calling init before getInstance puts that file
 * at dataDir/databases/archives.db before Room opens it. getInstance builds one shared instance
 * lazily. MIGRATION_1_2 upgrades a version-1 file by adding the event table.
 */
package com.jalnovex.heineken.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalnovex.heineken.App
import com.jalnovex.heineken.room.converter.DateConverter
import com.jalnovex.heineken.room.dao.ArchiveDao
import com.jalnovex.heineken.room.dao.EventDao
import com.jalnovex.heineken.room.entity.Archive
import com.jalnovex.heineken.room.entity.Event
import java.io.File
import java.io.FileOutputStream

@Database(
    entities = [Archive::class, Event::class],
    version = AppDatabase.DB_VERSION,
    exportSchema = false
)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun archiveDao(): ArchiveDao
    abstract fun eventDao(): EventDao

    companion object {
        /**
         * Room compares this with the version stored in the file, so a version-1 file runs
         * MIGRATION_1_2 on open.
         */
        const val DB_VERSION = 2

        private const val DB_DIR = "databases"
        private const val DB_NAME = "archives.db"

        /**
         * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
         * instance.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Returns true if the file already exists or the copy succeeds. Returns false if the
         * directory cannot be made or any step throws. An existing file is never overwritten.
         */
        fun init(context: Context): Boolean {
            return try {
                val dir = File(context.applicationInfo.dataDir, DB_DIR)
                if (!dir.exists() && !dir.mkdirs()) return false

                val dbFile = File(dir, DB_NAME)
                if (!dbFile.exists()) return installDatabaseFromAssets(context)
                true
            } catch (e: Exception) { false }
        }

        private fun installDatabaseFromAssets(context: Context): Boolean {
            return try {
                val am = context.assets
                // The asset path uses the same databases/archives.db layout as the target file.
                val ins = am.open(String.format("%s/%s", DB_DIR, DB_NAME))
                val buf = ByteArray(ins.available())
                ins.read(buf)
                ins.close()

                val out = File(
                    String.format("%s/%s/%s",
                        context.applicationInfo.dataDir, DB_DIR, DB_NAME
                    )
                )
                val fos = FileOutputStream(out)
                fos.write(buf)
                fos.flush()
                fos.close()
                true
            } catch (e: Exception) { false }
        }

        /**
         * The first null check skips the lock once the instance is built. The second check, inside
         * the lock, stops two threads from both building it.
         */
        fun getInstance(): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase().also { INSTANCE = it }
            }

        /**
         * Reads App.appContext, so that context must already be set before the first call to
         * getInstance.
         */
        private fun buildDatabase(): AppDatabase {
            return Room.databaseBuilder(
                App.appContext,
                AppDatabase::class.java,
                DB_NAME
            )
                .allowMainThreadQueries()       // quítalo si prefieres asíncrono
                .addMigrations(MIGRATION_1_2)   // solo migraciones, sin destructive
                .build()

        }

        // Migración 1 -> 2: crear la nueva tabla event
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Runs when Room opens a version-1 file. IF NOT EXISTS leaves an existing event table
            // as it is. The columns must match the Event entity, or Room's schema check fails
            // after the migration.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                CREATE TABLE IF NOT EXISTS `event` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `event` TEXT NOT NULL
                )
                """.trimIndent()
                )
            }
        }
    }
}
