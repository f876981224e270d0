/*
 * Keeps one archive row per path. insertOrUpdate looks the path up first, updates the stored date
 * when a row exists, and otherwise inserts. Either way it returns the affected row in a
 * QueryResult. One shared instance is created through getInstance.
 */
package com.jalnovex.heineken.room.repository

import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.room.QueryResult
import com.jalnovex.heineken.room.dao.ArchiveDao
import com.jalnovex.heineken.room.entity.Archive

class ArchiveRepository constructor(private val archiveDao: ArchiveDao) {

    companion object {
        @Volatile
        private var instance: ArchiveRepository? = null

        /**
         * Double-checked locking: later calls return the first instance and ignore the dao passed
         * in.
         */
        fun getInstance(archiveDao: ArchiveDao): ArchiveRepository {
            return instance ?: synchronized(this) {
                instance ?: ArchiveRepository(archiveDao).apply {
                    instance = this
                }
            }
        }
    }

    fun findByPath(path: String): Archive? {
        return archiveDao.findByPath(path)
    }

    // Returns the QueryResult of the update or the insert, failed when no row changed or on error
    fun insertOrUpdate(archivo: Archivo): QueryResult {
        try {
            val archive = findByPath(archivo.path)
            if (archive!=null){
                archive.created_at = archivo.createdAtDate
                return QueryResult(archiveDao.update(archive)==1, archive)
            }

            val result = archiveDao.insert(archivo.toEntity())
            // A positive row id means the insert happened; -1 from an ignored path conflict is
            // reported as failure.
            return if (result>0){
                QueryResult(true, archiveDao.findByRowId(result))
            } else QueryResult(false, null)

        }catch (exception: Exception){ return QueryResult(false, null)}
    }
}
