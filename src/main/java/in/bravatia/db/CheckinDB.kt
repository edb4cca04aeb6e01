/*
 * Keeps check-ins in one SQLite table through Anko's ManagedSQLiteOpenHelper, shared as one
 * process-wide instance that the Context extension reaches. Rows go in through addCheckIn or
 * addCheckInWithID and come back newest first, read column by column into CheckIn objects. Reading
 * the full list first runs clean, which deletes rows older than 24 hours. If that would empty the
 * table, clean puts the newest row back under its own id. Any schema version change drops and
 * recreates the table, so stored rows do not survive an upgrade.
 */
package `in`.bravatia.db

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.util.ArrayList
import java.util.Calendar

/**
 * Passes the application context, so the cached helper keeps no reference to the calling Activity
 * or Service.
 */
val Context.checkinDB get() = CheckinDB.getInstance(this.applicationContext)

class CheckinDB (context: Context): ManagedSQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // Ignores both version numbers: any upgrade drops the table and recreates it empty. A null
    // database does nothing.
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.let {
            upgradeCheckInTable(db)
        }
    }

    private fun upgradeCheckInTable(db: SQLiteDatabase) {
        // The true flag makes this an IF EXISTS drop, so it also works when the table was never
        // created.
        db.dropTable(TABLE_CHECK_INS, true)
        createCheckInTable(db)
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.let {
            createCheckInTable(db)
        }
    }

    private fun createCheckInTable(db: SQLiteDatabase) {
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows. stored_in_server holds 0 or
        // 1 because SQLite has no boolean type.
        db.createTable(
                TABLE_CHECK_INS,
                true,
                KEY_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                KEY_PLACE_ID to INTEGER,
                KEY_PLACE_NAME to TEXT,
                KEY_LATITUDE to REAL,
                KEY_LONGITUDE to REAL,
                KEY_PHOTO_URI to TEXT,
                KEY_COMMENT to TEXT,
                KEY_TIMESTAMP to INTEGER,
                KEY_STORED_IN_SERVER to INTEGER,
                KEY_CHECK_IN_MODEL_ID to INTEGER
        )
    }

    // Removes check-ins older than a day, but keeps the latest one if nothing else would remain.
    fun clean(): Unit {
        // Read before the delete, because the delete may remove this very row and it has to be put
        // back afterwards. Example: if the newest row is 30 hours old, every row is deleted, count
        // is 0, and this row is reinserted with its old id, leaving exactly one row.
        val lastCheckIn = lastCheckIn()
        // The {date} placeholder is filled by Anko from the named pair. The comparison is strict,
        // so a row stamped exactly at the cutoff is kept.
        writableDatabase.delete(TABLE_CHECK_INS, 
                "$KEY_TIMESTAMP < {date}",
                "date" to oneDayAgo().timeInMillis
        )
        if (lastCheckIn != null && count() == 0L) {
            addCheckInWithID(lastCheckIn)
        }
    }
    
    // Returns a new Calendar set 24 hours before the current moment. Its timeInMillis is the
    // cutoff that clean compares against.
    fun oneDayAgo(): Calendar {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.HOUR_OF_DAY, -24)
        return calendar
    }

    // The id column is left out, so SQLite assigns the next autoincrement id and checkIn.id is not
    // used.
    fun addCheckIn(checkIn: CheckIn): Unit {
        writableDatabase.insert(
                TABLE_CHECK_INS,
                KEY_PLACE_ID to checkIn.placeId,
                KEY_PLACE_NAME to checkIn.placeName,
                KEY_LATITUDE to checkIn.latitude,
                KEY_LONGITUDE to checkIn.longitude,
                KEY_PHOTO_URI to checkIn.photoUri,
                KEY_COMMENT to checkIn.comment,
                KEY_TIMESTAMP to checkIn.timestamp,
                KEY_STORED_IN_SERVER to if (checkIn.storedInServer) 1 else 0,
                KEY_CHECK_IN_MODEL_ID to checkIn.checkInID
        )
    }

    // Writes the caller's id into the primary key. clean uses this to restore a deleted row under
    // its original id.
    fun addCheckInWithID(checkIn: CheckIn): Unit {
        writableDatabase.insert(
                TABLE_CHECK_INS,
                KEY_ID to checkIn.id,
                KEY_PLACE_ID to checkIn.placeId,
                KEY_PLACE_NAME to checkIn.placeName,
                KEY_LATITUDE to checkIn.latitude,
                KEY_LONGITUDE to checkIn.longitude,
                KEY_PHOTO_URI to checkIn.photoUri,
                KEY_COMMENT to checkIn.comment,
                KEY_TIMESTAMP to checkIn.timestamp,
                KEY_STORED_IN_SERVER to if (checkIn.storedInServer) 1 else 0,
                KEY_CHECK_IN_MODEL_ID to checkIn.checkInID
        )
    }

    fun lastCheckIn(): CheckIn? {
        // Checked first because parseSingle expects exactly one row, so an empty table returns
        // null without querying. When several rows share the newest timestamp, which one is
        // returned is not defined.
        return if (count() > 0L) {
            readableDatabase.select(TABLE_CHECK_INS)
                .orderBy(KEY_TIMESTAMP, SqlOrderDirection.DESC)
                .limit(1)
                .exec {
                    parseSingle(object: RowParser<CheckIn> {
                        override fun parseRow(columns: Array<Any>): CheckIn {
                            // Columns are found by name, not by position, so the column order in
                            // createCheckInTable does not matter. The columns array is ignored and
                            // the cursor is read directly.
                            val uid = getLong(getColumnIndex(KEY_ID))
                            val placeId = getString(getColumnIndex(KEY_PLACE_ID))
                            val placeName = getString(getColumnIndex(KEY_PLACE_NAME))
                            val latitude = getDouble(getColumnIndex(KEY_LATITUDE))
                            val longitude = getDouble(getColumnIndex(KEY_LONGITUDE))
                            val photoUri = getString(getColumnIndex(KEY_PHOTO_URI))
                            val comment = getString(getColumnIndex(KEY_COMMENT))
                            val timestamp = getLong(getColumnIndex(KEY_TIMESTAMP))
                            // Any stored value other than 1 reads as false.
                            val savedInServer = getInt(getColumnIndex(KEY_STORED_IN_SERVER)) == 1
                            val checkInModelId = getLong(getColumnIndex(KEY_CHECK_IN_MODEL_ID))
                            return CheckIn(
                                    uid,
                                    placeId,
                                    placeName,
                                    latitude,
                                    longitude,
                                    photoUri,
                                    comment,
                                    timestamp,
                                    savedInServer,
                                    checkInModelId
                            )
                        }
                    })
                }
        } else {
            null
        }
    }

    fun allCheckIns(): ArrayList<CheckIn>? {
        // Because clean runs first, the list holds only rows from the last 24 hours, or just the
        // single newest row when none are that recent. The method returns an empty list, never
        // null.
        clean()
        val results = ArrayList<CheckIn>()
        readableDatabase.select(TABLE_CHECK_INS)
            .orderBy(KEY_TIMESTAMP, SqlOrderDirection.DESC)
            .exec {
                results.addAll(
                    parseList(object : RowParser<CheckIn> {
                        // Same mapping as the parser in lastCheckIn. A column change must be made
                        // in both parsers and in both insert methods.
                        override fun parseRow(columns: Array<Any>): CheckIn {
                            val uid = getLong(getColumnIndex(KEY_ID))
                            val placeId = getString(getColumnIndex(KEY_PLACE_ID))
                            val placeName = getString(getColumnIndex(KEY_PLACE_NAME))
                            val latitude = getDouble(getColumnIndex(KEY_LATITUDE))
                            val longitude = getDouble(getColumnIndex(KEY_LONGITUDE))
                            val photoUri = getString(getColumnIndex(KEY_PHOTO_URI))
                            val comment = getString(getColumnIndex(KEY_COMMENT))
                            val timestamp = getLong(getColumnIndex(KEY_TIMESTAMP))
                            val savedInServer = getInt(getColumnIndex(KEY_STORED_IN_SERVER)) == 1
                            val checkInModelId = getLong(getColumnIndex(KEY_CHECK_IN_MODEL_ID))
                            return CheckIn(
                                uid,
                                placeId,
                                placeName,
                                latitude,
                                longitude,
                                photoUri,
                                comment,
                                timestamp,
                                savedInServer,
                                checkInModelId
                            )
                        }
                    })
                )
            }
        return results
    }

    /**
     * Matches on the check-in model id, not the row id. Every row sharing that model id is marked,
     * and no match changes nothing. Returns the number of rows marked.
     */
    fun setStoredInServer(checkInID: Long): Int = writableDatabase
            .update(TABLE_CHECK_INS, KEY_STORED_IN_SERVER to 1)
            .where("$KEY_CHECK_IN_MODEL_ID = {id}", "id" to checkInID)
            .exec()

    // Runs a count(*) over the table. lastCheckIn and clean both depend on it.
    fun count(): Long = DatabaseUtils.queryNumEntries(readableDatabase, TABLE_CHECK_INS)

    companion object {

        // Raising this number triggers onUpgrade, which wipes every stored check-in.
        private var DATABASE_VERSION = 1
        private var DATABASE_NAME = "lt.db"

        private var TABLE_CHECK_INS = "check_ins"

        // Column names shared by the schema, both inserts, both parsers and the update in
        // setStoredInServer.
        var KEY_ID = "id"
        var KEY_PLACE_ID = "place_id"
        var KEY_PLACE_NAME = "place_name"
        var KEY_LATITUDE = "latitude"
        var KEY_LONGITUDE = "longitude"
        var KEY_PHOTO_URI = "photo_uri"
        var KEY_COMMENT = "comment"
        var KEY_TIMESTAMP = "timestamp"
        var KEY_STORED_IN_SERVER = "stored_in_server"
        var KEY_CHECK_IN_MODEL_ID = "check_in_model_id"

        private var instance: CheckinDB? = null

        // Synchronized so that concurrent first calls create only one helper.
        @Synchronized
        fun getInstance(context: Context): CheckinDB {
            if (null == instance) {
                instance = CheckinDB(context.applicationContext)
            }

            // Safe to assert non-null here: the lock guarantees that the branch above has already
            // set instance.
            return instance!!
        }
    }
}
