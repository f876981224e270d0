package com.jalnovex.heineken.room.repository

import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.room.QueryResult
import com.jalnovex.heineken.room.dao.ArchiveDao
import com.jalnovex.heineken.room.entity.Archive

class ArchiveRepository constructor(private val archiveDao: ArchiveDao) {

    companion object {
        @Volatile
        private var instance: ArchiveRepository? = null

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

    // Returns the updated archive, this repository after an insert, or a failed QueryResult on error
    fun insertOrUpdate(archivo: Archivo): Any {
        try {
            val archive = findByPath(archivo.path)
            if (archive!=null){
                archive.created_at = archivo.createdAtDate
                QueryResult(archiveDao.update(archive)==1, archive)
                return archive
            }

            val result = archiveDao.insert(archivo.toEntity())
            if (result>0){
                QueryResult(true, archiveDao.findByRowId(result))
            } else QueryResult(false, null)
            return this

        }catch (exception: Exception){ return QueryResult(false, null)}
    }
}
