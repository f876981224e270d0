/*
 * Describes a downloadable file whose type id is looked up in FileType to choose a directory and a
 * base url. Those values are joined with the name into a relative path, an absolute path under
 * App.APP_FILES_DIR and a full download url. The creation text is parsed into a Date for the
 * stored Archive entity.
 */
package com.jalnovex.heineken.model

import com.jalnovex.heineken.App
import com.jalnovex.heineken.enums.DownloadType
import com.jalnovex.heineken.enums.FileType
import com.jalnovex.heineken.room.entity.Archive
import com.jalnovex.heineken.utils.DateUtils
import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Archivo(
    val id: Int,
    val nombre: String,
    val fecha_creacion: String? = null,
    val dowmload_type: Int,
    val tipo: Tipo
) : Serializable {

    /**
     * An unknown type id gives an empty dir, so path becomes the separator followed by the name.
     */
    val dir: String
        get() = FileType.getById(tipo.id)?.dir ?: ""

    val url: String
        get() = FileType.getById(tipo.id)?.url ?: ""


    val path: String
        get() {
            return "$dir${File.separator}$nombre"
        }

    val absolutePath: String
        get() {
            return "${App.APP_FILES_DIR}${File.separator}$path"
        }

    /**
     * Joined with no separator, unlike path: url "a/" and name "b.png" give "a/b.png".
     */
    val fullUrl: String
        get() = "$url$nombre"

    /**
     * A new formatter parses on each access with the DateUtils pattern and the default locale; a
     * null date gives null, and text not matching the pattern makes parse throw.
     */
    val createdAtDate: Date?
        get() = fecha_creacion?.let {
            SimpleDateFormat(DateUtils.dateTimeEspFormatString, Locale.getDefault()).parse(it)
        }

    /**
     * Gives 0 when no creation date is set.
     */
    val createdAtTime: Long
        get() = createdAtDate?.time ?: 0L

    fun toEntity(): Archive {
        // The entity id keeps its default value
        return Archive(
            path = path,
            created_at = createdAtDate
        )
    }

    companion object {
        /**
         * Builds an immediate-download icon entry with id 0, typed as ICON with its lowercased
         * name.
         */
        fun getIconArchivo(nombre: String): Archivo {
            return Archivo(
                id = 0,
                nombre = nombre,
                dowmload_type = DownloadType.IMMEDIATELY.id,
                tipo = Tipo(FileType.ICON.id, FileType.ICON.name.toLowerCase(Locale.getDefault()))
            )
        }
    }
}
