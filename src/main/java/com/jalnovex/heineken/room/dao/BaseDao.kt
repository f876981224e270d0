/*
 * Generic Room write operations that the entity DAOs inherit, where inserts and updates skip
 * conflicting rows instead of throwing.
 */
package com.jalnovex.heineken.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

@Dao
interface BaseDao<T> {

    /**
     * When the insert is ignored, Room returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(item: T): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertList(items: List<T>): List<Long>

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(item: T): Int

    @Delete
    fun delete(item: T): Int

}
