/*
 * Adds SqliteDatabase extensions: execSql always throws UnsupportedOperationException, and
 * isWriteAheadLogging always returns false.
 */
package sqlite

import android.annotation.SuppressLint

fun SqliteDatabase.execSql(
    sql: String,
    @SuppressLint("ArrayReturn") args: Array<Any?>?
): Unit = throw UnsupportedOperationException()

fun SqliteDatabase.isWriteAheadLogging(): Boolean = false
