/*
 * Ties one file and optional links to a section, with a mutable nesting level starting at 1.
 */
package com.jalnovex.heineken.model

import java.io.Serializable

data class SeccionDetalle(
        val id: Int,
        val menu_id: Int,
        val section_id: Int,
        val path_of_tree: String,
        val archivo: Archivo,
        val enlaces: Array<Enlace>?
) :Serializable {
    var level = 1
}
