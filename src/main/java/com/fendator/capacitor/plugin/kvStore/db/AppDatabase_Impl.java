/*
 * Builds the SQLite storage behind a key-value store: one kv_entry table keyed by a text key,
 * holding a text value, an encrypted flag, an optional expiry, and creation and update times.
 * createOpenHelper gives Room a delegate that creates, drops, opens and validates that schema at
 * version 2. Its onOpen step records the live database and starts the invalidation tracker, which
 * watches kv_entry. kvEntryDao builds the DAO on its first call and returns that same instance
 * afterwards. clearAllTables empties the table inside a transaction and then compacts the file.
 */
package com.fendator.capacitor.plugin.kvStore.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so that the unlocked first check in kvEntryDao sees a DAO fully built by another
     * thread.
     */
    private volatile KVEntryDao _kVEntryDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The version and the first hash are compared with what the file on disk records, and the
        // hash inserted in createAllTables must equal the first hash passed here.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `kv_entry` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `encrypted` INTEGER NOT NULL, `expiresAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row id makes INSERT OR REPLACE keep a single row, so recreating the
                // tables overwrites the stored hash rather than adding a second one.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd470a0088dc189c6bc9b1b65f042f6b')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `kv_entry`");
                // The callback list may be null when none were registered; otherwise each callback
                // is told that the existing data was discarded.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0; i < AppDatabase_Impl.this.mCallbacks.size(); i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0; i < AppDatabase_Impl.this.mCallbacks.size(); i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // Assigned before the tracker and the callbacks run, so both work against the
                // newly opened database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0; i < AppDatabase_Impl.this.mCallbacks.size(); i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // In the expected columns, key is the only primary-key column (position 1) and
                // expiresAt is the only nullable one, so a row may have no expiry; the two empty
                // sets mean no foreign keys and no indices are expected.
                HashMap hashMap = new HashMap(6);
                hashMap.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                hashMap.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                hashMap.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, 1));
                hashMap.put("expiresAt", new TableInfo.Column("expiresAt", "INTEGER", false, 0, null, 1));
                hashMap.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                hashMap.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("kv_entry", hashMap, hashSet, hashSet2);
                TableInfo tableInfoRead = TableInfo.read(db, "kv_entry");
                // Any difference in columns, types, nullability or keys fails validation, and the
                // message prints both shapes so a mismatch between KVEntry and the stored table
                // can be traced.
                if (!tableInfo.equals(tableInfoRead)) {
                    return new RoomOpenHelper.ValidationResult(false, "kv_entry(com.fendator.capacitor.plugin.kvStore.db.KVEntry).\n Expected:\n" + tableInfo + "\n Found:\n" + tableInfoRead);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "bd470a0088dc189c6bc9b1b65f042f6b", "291d1e7e3de67fc0ea0e5967b9733877");
        // Opening goes through the configured factory with the Room helper as its callback, so the
        // delegate above runs on create, upgrade and open.
        SupportSQLiteOpenHelper.Configuration.Builder builderBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        builderBuilder.name(config.name).callback(roomOpenHelper);
        return config.sqliteOpenHelperFactory.create(builderBuilder.build());
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        HashMap map = new HashMap(0);
        // The two empty maps mean no shadow tables and no views, so only kv_entry is tracked for
        // change notifications.
        return new InvalidationTracker(this, hashMap, map, "kv_entry");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Blocking database work is refused on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase supportSQLiteDatabaseWritableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            supportSQLiteDatabaseWritableDatabase.execSQL("DELETE FROM `kv_entry`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even if the delete throws, so the transaction always ends; the FULL checkpoint
            // flushes the write-ahead log first, and VACUUM runs only when no outer transaction is
            // still open, because SQLite rejects it inside one.
            super.endTransaction();
            supportSQLiteDatabaseWritableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!supportSQLiteDatabaseWritableDatabase.inTransaction()) {
                supportSQLiteDatabaseWritableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap map = new HashMap();
        // Lists the converter classes the DAO needs, so Room can check that they were supplied.
        map.put(KVEntryDao.class, KVEntryDao_Impl.getRequiredConverters());
        return map;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList();
    }

    @Override // com.fendator.capacitor.plugin.kvStore.db.AppDatabase
    public KVEntryDao kvEntryDao() {
        KVEntryDao kVEntryDao;
        // Fast path without locking; the synchronized block checks again so that concurrent first
        // callers all receive the same instance.
        if (this._kVEntryDao != null) {
            return this._kVEntryDao;
        }
        synchronized (this) {
            if (this._kVEntryDao == null) {
                this._kVEntryDao = new KVEntryDao_Impl(this);
            }
            kVEntryDao = this._kVEntryDao;
        }
        return kVEntryDao;
    }
}
