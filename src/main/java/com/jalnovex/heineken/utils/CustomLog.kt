/*
 * Writes an info-level log line describing an Archivo download: the tag joins its FileType and the
 * given id, and the message holds the optional CHECK prefix, name, creation date, DownloadType,
 * data source and failure flag.
 */
package com.jalnovex.heineken.utils

import android.util.Log
import com.jalnovex.heineken.enums.DownloadType
import com.jalnovex.heineken.enums.FileType
import com.jalnovex.heineken.model.Archivo

/**
 * Objeto que contiene los logs desde terminal que se generarán en la aplicación.
 */
object CustomLog {


    fun downloadArchiveLog(
        archive: Archivo,
        id: Int,
        check: Boolean = false,
        dataSource: String? = "",
        failed: Boolean = false
    ): Int {
        var checkStr = ""
        if (check)
            checkStr = "CHECK "
        val nombreStr = archive.nombre
        val fechaStr = archive.fecha_creacion
        val downloadStr = DownloadType.getById(archive.dowmload_type)
        // The default empty string prints nothing here; only an explicit null prints SIN
        // DATASOURCE.
        val dataSourceStr = dataSource ?: "SIN DATASOURCE"
        val failedStr = if (failed) " LOAD FAILED" else ""
        // Returns Log.i's result, the number of bytes written.
        return Log.i(
            "${FileType.getById(archive.tipo.id)} $id",
            "$checkStr$nombreStr $fechaStr $downloadStr $dataSourceStr$failedStr"
        )
    }
}
