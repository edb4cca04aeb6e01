/*
 * Replacement for Anko SQLite (not served by the registry): the members that CheckinDB.kt calls,
 * doing the work on Android's SQLite. Values and `{name}` placeholders are bound as parameters,
 * never pasted into the SQL text; table and column names come from the caller's code.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram

/**
 * Unlike Anko's helper, this one adds nothing to SQLiteOpenHelper: there is no use { } block and
 * no counted, shared open database.
 */
abstract class ManagedSQLiteOpenHelper(
        ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(ctx, name, factory, version)

class SqlType(val sql: String) {
    operator fun plus(modifier: SqlType) = SqlType("$sql ${modifier.sql}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val REAL = SqlType("REAL")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

enum class SqlOrderDirection { ASC, DESC }

interface RowParser<out T> {
    fun parseRow(columns: Array<Any>): T
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot`$tableName`(" + columns.joinToString(", ") { "`${it.first}` ${it.second.sql}" } + ")")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean) {
    execSQL("DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + "`$tableName`")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val content = ContentValues()
    for ((column, value) in values) {
        // Anko stores a ByteArray as a blob and throws IllegalArgumentException on any type it
        // does not support. This stub writes every such value as its toString() text.
        when (value) {
            null -> content.putNull(column)
            is Boolean -> content.put(column, value)
            is Int -> content.put(column, value)
            is Long -> content.put(column, value)
            is Double -> content.put(column, value)
            is Float -> content.put(column, value)
            else -> content.put(column, value.toString())
        }
    }
    return insert(tableName, null, content)
}

/**
 * Turns each `{name}` of the clause into `?` and returns the matching values in their order.
 */
private fun placeholders(clause: String, args: Array<out Pair<String, Any>>): Pair<String, List<Any>> {
    val byName = args.toMap()
    val values = ArrayList<Any>()
    val sql = Regex("\\{([^}]+)\\}").replace(clause) {
        values.add(byName[it.groupValues[1]] ?: throw IllegalArgumentException("No value for ${it.value}"))
        "?"
    }
    return sql to values
}

private fun SQLiteProgram.bindAll(values: List<Any?>) {
    values.forEachIndexed { index, value ->
        when (value) {
            null -> bindNull(index + 1)
            is Boolean -> bindLong(index + 1, if (value) 1 else 0)
            is Int, is Long -> bindLong(index + 1, (value as Number).toLong())
            is Float, is Double -> bindDouble(index + 1, (value as Number).toDouble())
            else -> bindString(index + 1, value.toString())
        }
    }
}

fun SQLiteDatabase.delete(tableName: String, whereClause: String, vararg args: Pair<String, Any>): Int {
    val (where, values) = placeholders(whereClause, args)
    val statement = compileStatement("DELETE FROM `$tableName` WHERE $where")
    statement.bindAll(values)
    return statement.executeUpdateDelete()
}

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var orderBy: String? = null
    private var limit: String? = null

    fun orderBy(column: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy = "`$column` ${direction.name}"
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, null, null, null, null, null, orderBy, limit)
        return cursor.use { it.f() }
    }
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

class UpdateQueryBuilder(
        private val db: SQLiteDatabase, private val tableName: String, private val values: Array<out Pair<String, Any?>>
) {
    private var where = ""
    private var whereValues: List<Any> = emptyList()

    fun where(clause: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        val (sql, bound) = placeholders(clause, args)
        where = " WHERE $sql"
        whereValues = bound
        return this
    }

    fun exec(): Int {
        val statement = db.compileStatement("UPDATE `$tableName` SET " +
                values.joinToString(", ") { "`${it.first}` = ?" } + where)
        statement.bindAll(values.map { it.second } + whereValues)
        return statement.executeUpdateDelete()
    }
}

private fun Cursor.columns(): Array<Any> {
    val row = arrayOfNulls<Any>(columnCount)
    for (i in 0 until columnCount) {
        row[i] = when (getType(i)) {
            Cursor.FIELD_TYPE_INTEGER -> getLong(i)
            Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
            Cursor.FIELD_TYPE_BLOB -> getBlob(i)
            Cursor.FIELD_TYPE_STRING -> getString(i)
            else -> null
        }
    }
    @Suppress("UNCHECKED_CAST")
    return row as Array<Any>
}

/**
 * Exactly one row, or it throws.
 */
fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) {
        throw android.database.sqlite.SQLiteException("parseSingle found $count rows")
    }
    moveToFirst()
    return parser.parseRow(columns())
}


fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val rows = ArrayList<T>()
    moveToPosition(-1)
    while (moveToNext()) {
        rows.add(parser.parseRow(columns()))
    }
    return rows
}
