/*
 * Room entity for a stored path with an optional creation date. The unique index on path makes a
 * second insert of the same path a conflict, which BaseDao's IGNORE strategy skips.
 */
package com.jalnovex.heineken.room.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.jalnovex.heineken.model.Archivo
import java.io.Serializable
import java.util.Date

@Entity(
    tableName = Archive.TABLE_NAME,
    indices = [Index(value = ["path"], unique = true)]
)
data class Archive(
    @PrimaryKey(autoGenerate = true)
    val id: Long?=null,
    val path: String,
    var created_at: Date?=null
):Serializable {
    companion object {
        const val TABLE_NAME = "archive"

        fun fromDto(archivo: Archivo): Archive = Archive(path = archivo.path, created_at = archivo.createdAtDate)
    }

    /**
     * Epoch milliseconds of created_at, or 0 when it is null.
     */
    val createdAtTime: Long
        get() = created_at?.time?: 0

}
