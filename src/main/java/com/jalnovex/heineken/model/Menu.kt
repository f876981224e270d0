/*
 * Describes one menu entry with its tree path, order, optional icons and type, plus mutable
 * visibility and sections.
 */
package com.jalnovex.heineken.model

data class Menu(
    val id: Int,
    val nombre: String,
    val path_of_tree: String,
    val orden: Int,
    var visible: Boolean,
    val reference: String?,
    val icono: String? = null,
    val icono_selected: String? = null,
    val head: String? = null,
    val tipo: Int,
    var secciones: Array<Seccion>
)
