/*
 * Room queries over the event table that read every row, one row by id, or the lowest-id rows up
 * to a limit, and bulk-delete by id.
 */
package com.jalnovex.heineken.room.dao

import androidx.room.Dao
import androidx.room.Query
import com.jalnovex.heineken.room.entity.Event

@Dao
abstract class EventDao: BaseDao<Event> {

    @Query("SELECT * FROM ${Event.TABLE_NAME}")
     abstract fun listAll(): List<Event>

    @Query("SELECT * FROM ${Event.TABLE_NAME} WHERE id = :rowId LIMIT 1")
     abstract fun findByRowId(rowId: Long): Event?

    @Query("SELECT * FROM ${Event.TABLE_NAME} ORDER BY id ASC LIMIT :limit")
    abstract fun listFirstItems(limit: Long): List<Event>

    /**
     * Returns how many rows were deleted; ids with no matching row are skipped.
     */
    @Query("DELETE FROM ${Event.TABLE_NAME} WHERE id IN(:ids)")
    abstract fun deleteWhereIdsIn(ids: List<Long>): Int
}
