package com.jalnovex.heineken.utils

import com.jalnovex.heineken.enums.GenericResponse
import com.jalnovex.heineken.extensions.sanitizeUrl
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.room.AppDatabase
import com.jalnovex.heineken.room.repository.ArchiveRepository
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

object FileUtils {
    private val httpClient by lazy { OkHttpClient() }

    private val archiveRepository: ArchiveRepository by lazy {
        ArchiveRepository.getInstance(AppDatabase.getInstance().archiveDao())
    }

    /**
     * Descarga el archivo a su ruta local si no está ya guardado con la misma fecha de creación
     */
    fun preloadArchive(archivo: Archivo, id: Int? = 0): GenericResponse {
        val file = File(archivo.absolutePath)
        val archive = archiveRepository.findByPath(archivo.path)
        if (archive != null && archive.createdAtTime == archivo.createdAtTime && file.exists()) {
            CustomLog.downloadArchiveLog(archivo, id ?: 0, dataSource = "LOCAL")
            return GenericResponse.SUCCESS
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            CustomLog.downloadArchiveLog(archivo, id ?: 0, failed = true)
            return GenericResponse.NETWORK_NOT_AVAILABLE
        }
        return try {
            httpClient.newCall(Request.Builder().url(archivo.fullUrl.sanitizeUrl()).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                // Written aside and moved into place so that a reader never sees half a file
                val tmp = File("${file.path}.tmp")
                file.parentFile?.mkdirs()
                tmp.outputStream().use { response.body!!.byteStream().copyTo(it) }
                tmp.renameTo(file)
            }
            archiveRepository.insertOrUpdate(archivo)
            CustomLog.downloadArchiveLog(archivo, id ?: 0, dataSource = "REMOTE")
            GenericResponse.SUCCESS
        } catch (e: Exception) {
            CustomLog.downloadArchiveLog(archivo, id ?: 0, dataSource = e.toString(), failed = true)
            GenericResponse.ERROR
        }
    }
}
