/*
 * Converts between nullable Date and epoch-millisecond Long values for Room columns, mapping null
 * to null both ways.
 */
package com.jalnovex.heineken.room.converter

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {

    @TypeConverter
    fun fromTimestamp(dateLong: Long?): Date? {
        return dateLong?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
