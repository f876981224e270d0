/*
 * Wraps EventDao so that every call catches exceptions. A failure comes back as a failed
 * QueryResult, an empty list or 0, which callers cannot tell apart from an empty table or no
 * match. One shared instance is created lazily by getInstance.
 */
package com.jalnovex.heineken.room.repository

import com.jalnovex.heineken.room.QueryResult
import com.jalnovex.heineken.room.dao.EventDao
import com.jalnovex.heineken.room.entity.Event

class EventRepository constructor(private val eventDao: EventDao) {

    companion object {
        @Volatile
        private var instance: EventRepository? = null

        /**
         * Only the first call's eventDao is used; later calls return the cached instance.
         */
        fun getInstance(eventDao: EventDao): EventRepository {
            return instance ?: synchronized(this) {
                instance ?: EventRepository(eventDao).apply {
                    instance = this
                }
            }

        }
    }

    fun insert(event: Event): QueryResult {
        try {
            val result = eventDao.insert(event)
            // On success the stored row is read back by its new id, so the result carries the
            // generated id.
            return if (result>0){
                QueryResult(true, eventDao.findByRowId(result))
            } else QueryResult(false, null)

        }catch (exception: Exception){ return QueryResult(false, null)}
    }

    fun listAll(): List<Event> {
        try {
            return eventDao.listAll()
        }catch (e: Exception){
            return emptyList()
        }
    }

    fun listFirstItems(limit: Long): List<Event>{
        try {
            // Rows come back in ascending id order, so the earliest inserted events are returned
            // first.
            return eventDao.listFirstItems(limit)
        }catch (e: Exception){
            return emptyList()
        }
    }

    fun deleteWhereIdsIn(ids: List<Long>): Int{
        try {
            return eventDao.deleteWhereIdsIn(ids)
        }catch (e: Exception){
            return 0
        }
    }

}
