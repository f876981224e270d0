/*
 * Room lookups that return one Archive by generated row id or by path, or null when no row
 * matches.
 */
package com.jalnovex.heineken.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalnovex.heineken.room.entity.Archive

@Dao
abstract class ArchiveDao: BaseDao<Archive> {

    @Query("SELECT * FROM ${Archive.TABLE_NAME} WHERE id = :rowId LIMIT 1")
     abstract fun findByRowId(rowId: Long): Archive?

    @Query("SELECT * FROM ${Archive.TABLE_NAME} WHERE path = :path LIMIT 1")
    abstract fun findByPath(path: String): Archive?

}
