@file:JvmName("CheckinDBKt")

package `in`.bravatia.db

import android.content.Context

/**
 * Shorthand for the shared helper. Every Context yields the same instance.
 */
val Context.checkinDB get() = CheckinDB.getInstance(this.applicationContext)
